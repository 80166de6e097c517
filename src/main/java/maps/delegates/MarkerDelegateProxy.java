/*
 * Client-side marker proxy that encodes each call into a parcel under the marker descriptor and
 * sends it with a fixed transaction code. Setters use transactVoid, which recycles both parcels;
 * the two queries use transact and recycle the reply after reading their result.
 */
package maps.delegates;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

public final class MarkerDelegateProxy extends RemoteProxyBase implements MarkerDelegate
{

    MarkerDelegateProxy(IBinder iBinder)
    {
        super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
    }

    @Override
    public final void setPosition(LatLng lat) throws RemoteException {
        Parcel newParcel = newParcel();
        // The position travels as a parcelable in transaction 3, with no reply data read.
        ParcelHelper.writeParcelable(newParcel, lat);
        transactVoid(3, newParcel);
    }

    @Override
    public final boolean equalsRemote(MarkerDelegate markerDelegate) throws RemoteException
    {
        Parcel newParcel = newParcel();
        // The other delegate travels as its binder, so the comparison happens on the remote side.
        ParcelHelper.writeStrongInterface(newParcel, markerDelegate);
        Parcel reply = transact(16, newParcel);
        boolean result = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final int hashCodeRemote() throws RemoteException
    {
        // The request carries only the interface token; the reply holds one int.
        Parcel reply = transact(17, newParcel());
        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    @Override
    public final void setIconWrapper(IObjectWrapper wrapper) throws RemoteException
    {
        // Icon and detail use the same encoding and differ only in transaction code, 18 versus 29.
        Parcel newParcel = newParcel();
        ParcelHelper.writeStrongInterface(newParcel, wrapper);
        transactVoid(18, newParcel);
    }

    @Override
    public final void setDetailWrapper(IObjectWrapper wrapper) throws RemoteException
    {
        Parcel newParcel = newParcel();
        ParcelHelper.writeStrongInterface(newParcel, wrapper);
        transactVoid(29, newParcel);
    }
}
