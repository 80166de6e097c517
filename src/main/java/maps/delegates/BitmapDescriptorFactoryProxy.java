/*
 * Client side of the bitmap descriptor interface: it writes the bitmap into a parcel headed by the
 * interface token and sends it as transaction 6, reading back a binder.
 */
package maps.delegates;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptorFactoryProxy extends RemoteProxyBase implements BitmapDescriptorFactory
{

    BitmapDescriptorFactoryProxy(IBinder iBinder)
    {
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper getBitmapDescriptor(Bitmap bitmap) throws RemoteException {
        Parcel newParcel = newParcel();
        ParcelHelper.writeParcelable(newParcel, bitmap);
        // transact has already checked for a remote exception and recycled the request; the reply
        // is recycled only after its binder is read.
        Parcel transact = transact(6, newParcel);
        IObjectWrapper descriptor = IObjectWrapper.Stub.asInterface(transact.readStrongBinder());
        transact.recycle();
        return descriptor;
    }
}
