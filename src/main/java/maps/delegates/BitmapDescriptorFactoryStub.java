/*
 * Service-side base for the bitmap descriptor interface, registered under the same descriptor
 * string the proxy writes into each request.
 */
package maps.delegates;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryStub extends RemoteStubBase implements BitmapDescriptorFactory
{
    /**
     * A null binder gives null; a binder from this process that implements the interface is used
     * directly without parcels, and any other is wrapped in a proxy.
     */
    public static BitmapDescriptorFactory asInterface(IBinder iBinder)
    {
        if (iBinder == null)
        {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        return (queryLocalInterface instanceof BitmapDescriptorFactory) ? (BitmapDescriptorFactory) queryLocalInterface : new BitmapDescriptorFactoryProxy(iBinder);
    }

    protected BitmapDescriptorFactoryStub()
    {
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}
