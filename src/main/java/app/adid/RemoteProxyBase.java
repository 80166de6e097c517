/*
 * Shared base for binder proxies. It holds the remote binder and a fixed interface descriptor, and
 * builds request parcels stamped with that descriptor. It also runs a synchronous transaction
 * whose reply the caller must read and then recycle.
 */
package app.adid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxyBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    // The interface descriptor is fixed; the passed one is not used.
    protected RemoteProxyBase(IBinder remote, String descriptor) {
        binder = remote;
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * The request parcel is recycled in every case. If a runtime exception occurs, including a
     * remote one rethrown by readException, the reply is also recycled before the exception
     * propagates.
     */
    protected final Parcel transactAndRead(int actionCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(actionCode, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected final Parcel createInterfaceParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }
}
