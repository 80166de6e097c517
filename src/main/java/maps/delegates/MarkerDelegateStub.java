/*
 * Service-side base for the marker interface; asInterface picks either a direct local object or a
 * MarkerDelegateProxy.
 */
package maps.delegates;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MarkerDelegateStub extends RemoteStubBase implements MarkerDelegate
{
    public static MarkerDelegate asInterface(IBinder iBinder)
    {
        if (iBinder == null)
        {
            return null;
        }
        // The local object is found only when the binder was attached in this process under the
        // same descriptor; any other binder gets a proxy.
        IInterface queryLocalInterface = iBinder
            .queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
        return (queryLocalInterface instanceof MarkerDelegate)
            ? (MarkerDelegate) queryLocalInterface
            : new MarkerDelegateProxy(iBinder);
    }

    protected MarkerDelegateStub()
    {
        super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }
}
