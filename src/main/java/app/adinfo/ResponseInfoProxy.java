/*
 * Client-side ResponseInfo backed by an IBinder under the IResponseInfo descriptor. Each getter
 * passes its own code to Z together with a(), reads exactly one value from the returned Parcel,
 * and recycles that Parcel before returning. The codes mirror ResponseInfoStub: 1 response id, 2
 * mediation adapter class, 3 adapter responses, 4 loaded adapter response, 5 extras, 6 request id.
 */
package app.adinfo;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.rt;
import com.google.android.gms.internal.ads.tt;

import java.util.ArrayList;
import java.util.List;

public final class ResponseInfoProxy extends rt implements ResponseInfo {
    @Override
    public final String getMediationAdapterClassName() {
        Parcel response = this.Z(2, this.a());
        // The value is read before recycle, since a recycled Parcel may be reused and must not be
        // read again.
        String result = response.readString();
        response.recycle();
        return result;
    }

    @Override
    public final List getAdapterResponses() {
        Parcel response = this.Z(3, this.a());
        // Pairs with writeTypedList in the stub; both sides must use AdapterResponseInfo for the
        // list to round-trip.
        ArrayList result = response.createTypedArrayList(AdapterResponseInfo.CREATOR);
        response.recycle();
        return result;
    }

    @Override
    public final Bundle getResponseExtras() {
        Parcel response = this.Z(5, this.a());
        Bundle result = (Bundle)tt.b(response, Bundle.CREATOR);
        response.recycle();
        return result;
    }

    /**
     * Package-private, so clients obtain this proxy through ResponseInfoStub.asInterface.
     */
    ResponseInfoProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.client.IResponseInfo");
    }

    @Override
    public final AdapterResponseInfo getLoadedAdapterResponseInfo() {
        Parcel response = this.Z(4, this.a());
        AdapterResponseInfo result = (AdapterResponseInfo)tt.b(response, AdapterResponseInfo.CREATOR);
        response.recycle();
        return result;
    }

    @Override
    public final String getRequestId() {
        Parcel response = this.Z(6, this.a());
        String result = response.readString();
        response.recycle();
        return result;
    }

    @Override
    public final String getResponseId() {
        Parcel response = this.Z(1, this.a());
        String result = response.readString();
        response.recycle();
        return result;
    }
}
