/*
 * Receiving side of LiteSdkInfo over binder, plus the client-side lookup. e6 answers code 1 with
 * getLiteSdkVersion and code 2 with getAdapterCreator, calling writeNoException before writing the
 * value. asInterface returns the in-process object when queryLocalInterface finds one, and
 * otherwise wraps the binder in LiteSdkInfoProxy.
 */
package app.adinfo;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.ads.ee0;
import com.google.android.gms.internal.ads.st;
import com.google.android.gms.internal.ads.tt;

public abstract class LiteSdkInfoStub extends st implements LiteSdkInfo {
    @Override
    protected final boolean e6(int code, Parcel data, Parcel reply, int flags) {
        ee0 adapter;
        if (code == 1) {
            LiteSdkVersion version = this.getLiteSdkVersion();
            reply.writeNoException();
            tt.d(reply, version);
            return true;
        }
        if (code != 2) {
            // Any other code is not handled: nothing is written and false is returned.
            return false;
        }
        adapter = this.getAdapterCreator();
        reply.writeNoException();
        tt.e(reply, adapter);
        return true;
    }

    public static LiteSdkInfo asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // This descriptor must equal the one given to super in the constructor for the local
        // lookup to succeed.
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.ILiteSdkInfo");
        if (iInterface instanceof LiteSdkInfo) {
            return (LiteSdkInfo)iInterface;
        }
        return new LiteSdkInfoProxy(binder);
    }

    public LiteSdkInfoStub() {
        super("com.google.android.gms.ads.internal.client.ILiteSdkInfo");
    }
}
