package maps.delegates;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote factory producing descriptors from bitmaps.
 */
public interface BitmapDescriptorFactory extends IInterface
{
    x3.b_2 getBitmapDescriptor(Bitmap bitmap) throws RemoteException;
}
