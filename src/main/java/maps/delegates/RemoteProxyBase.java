/*
 * Client plumbing shared by the binder proxies: it stamps each request with the interface
 * descriptor, makes a two-way transaction, rethrows any exception the remote side wrote, and
 * handles parcel recycling.
 */
package maps.delegates;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxyBase implements IInterface
{

    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel newParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    /**
     * The request is always recycled; the reply is returned and the caller must recycle it, except
     * on a runtime exception, where it is recycled before rethrowing. Flag 0 makes the call wait
     * for the reply.
     */
    protected final Parcel transact(int method, Parcel data) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.binder.transact(method, data, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    public final IBinder asBinder() {
        return this.binder;
    }

    /**
     * For calls with no result: both parcels are recycled whether the transaction succeeds or
     * throws.
     */
    protected final void transactVoid(int method, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(method, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
