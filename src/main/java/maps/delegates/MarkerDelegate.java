/*
 * Binder interface for a remote map marker: setting its position and its icon and detail wrappers,
 * and comparing or hashing it on the remote side.
 */
package maps.delegates;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

public interface MarkerDelegate extends IInterface
{
    public void setPosition(LatLng lat) throws RemoteException;
    public boolean equalsRemote(MarkerDelegate markerDelegate) throws RemoteException;
    public int hashCodeRemote() throws RemoteException;
    public void setIconWrapper(IObjectWrapper wrapper) throws RemoteException;

    public void setDetailWrapper(IObjectWrapper wrapper) throws RemoteException;
}
