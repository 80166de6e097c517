/*
 * Client-side binder proxy for the advertising-ID service. Each call builds a request parcel that
 * carries the interface token and sends it under a fixed transaction code through transactAndRead.
 * It then reads one value from the reply and recycles the reply; transactAndRead has already
 * recycled the request.
 */
package app.adid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteProxyBase implements AdvertisingIdService {

    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getAdvertisingId() throws RemoteException {
    
        Parcel data = createInterfaceParcel();
        // Transaction code 1; the reply carries a single string, which is read before the reply is
        // recycled.
        Parcel reply = transactAndRead(1, data);
        
        String result = reply.readString();
        
        reply.recycle();
        
        return result;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel data = createInterfaceParcel();
        Parcel reply = transactAndRead(6, data);
        boolean enabled = reply.readInt() != 0;
        reply.recycle();
        return enabled;
    }

    @Override
    public final boolean setOptOut(boolean optOut) throws RemoteException {
        Parcel data = createInterfaceParcel();
        // The flag travels as an int, 1 or 0, and the reply int is read back as a boolean: any
        // nonzero value means true.
        data.writeInt(optOut ? 1 : 0);
        
        Parcel reply = transactAndRead(2, data);
        boolean result = reply.readInt() != 0;
        reply.recycle();
        return result;
    }
}
