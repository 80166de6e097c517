/*
 * Binder interface with one remote call that turns a Bitmap into a wrapped descriptor.
 */
package maps.delegates;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface BitmapDescriptorFactory extends IInterface
{
    IObjectWrapper getBitmapDescriptor(Bitmap bitmap) throws RemoteException;
}
