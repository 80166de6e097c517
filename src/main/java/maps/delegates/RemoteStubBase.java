/*
 * Service-side base binder that registers itself under a descriptor, checks incoming transactions
 * against that descriptor and hands them to a subclass dispatcher.
 */
package maps.delegates;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStubBase extends Binder implements IInterface
{
    protected RemoteStubBase(String descriptor)
    {
        attachInterface(this, descriptor);
    }

    public final IBinder asBinder()
    {
        return this;
    }

    /**
     * Receives the transaction code, request parcel, reply parcel and flags unchanged from
     * onTransact.
     */
    protected abstract boolean dispatchTransaction(int manyTypes, Parcel expectedType, Parcel captchaUrl, int settings) ;

    public final boolean onTransact(int manyTypes, Parcel expectedType, Parcel captchaUrl, int settings) throws RemoteException
    {
        // Codes above 16777215, the last user transaction code in Binder, go first to Binder's own
        // handling and reach the dispatcher only if unhandled; lower codes must carry this
        // interface's token, or enforceInterface throws.
        if (manyTypes > 16777215) {
            if (super.onTransact(manyTypes, expectedType, captchaUrl, settings)) {
                return true;
            }
        } else {
            expectedType.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(manyTypes, expectedType, captchaUrl, settings);
    }
}
