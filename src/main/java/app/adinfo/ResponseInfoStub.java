/*
 * Receiving side of ResponseInfo over binder. e6 maps codes 1 to 6 onto the six abstract getters,
 * calling writeNoException and then writing the value into the reply. It returns false, having
 * written nothing, for any other code. asInterface gives clients the in-process ResponseInfo when
 * queryLocalInterface finds one, and otherwise wraps the binder in ResponseInfoProxy, whose codes
 * mirror these.
 */
package app.adinfo;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.ads.st;
import com.google.android.gms.internal.ads.tt;

import java.util.List;

public abstract class ResponseInfoStub extends st implements ResponseInfo {
    @Override
    protected final boolean e6(int code, Parcel data, Parcel reply, int flags) {
        // Changing a code here without changing ResponseInfoProxy would make the proxy read a
        // value of the wrong type.
        switch (code) {
            case 1: {
                final String responseId = this.getResponseId();
                reply.writeNoException();
                reply.writeString(responseId);
                break;
            }
            case 2: {
                final String mediationAdapterClassName = this.getMediationAdapterClassName();
                reply.writeNoException();
                reply.writeString(mediationAdapterClassName);
                break;
            }
            case 3: {
                final List adapterResponses = this.getAdapterResponses();
                reply.writeNoException();
                // Read back with createTypedArrayList in the proxy; Parcel writes a null list as a
                // marker that reads back as null.
                reply.writeTypedList(adapterResponses);
                break;
            }
            case 4: {
                final AdapterResponseInfo loadedAdapterResponseInfo = this.getLoadedAdapterResponseInfo();
                reply.writeNoException();
                tt.d(reply, loadedAdapterResponseInfo);
                break;
            }
            case 5: {
                final Bundle responseExtras = this.getResponseExtras();
                reply.writeNoException();
                tt.d(reply, responseExtras);
                break;
            }
            case 6: {
                final String requestId = this.getRequestId();
                reply.writeNoException();
                reply.writeString(requestId);
                break;
            }
            default: {
                return false;
            }
        }
        // Every handled case breaks to this single return.
        return true;
    }

    /**
     * Same descriptor as in asInterface and ResponseInfoProxy; queryLocalInterface matches on it.
     */
    public ResponseInfoStub() {
        super("com.google.android.gms.ads.internal.client.IResponseInfo");
    }

    public static ResponseInfo asInterface(IBinder binder) {
        if (binder == null) {
            // A null binder yields null rather than a proxy.
            return null;
        }
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IResponseInfo");
        if (iInterface instanceof ResponseInfo) {
            ResponseInfo responseInfo = (ResponseInfo)iInterface;
            return responseInfo;
        }
        return new ResponseInfoProxy(binder);
    }
}
