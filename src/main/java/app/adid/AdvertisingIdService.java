/*
 * Calls the advertising-ID proxy exposes; each is a remote call and can throw RemoteException.
 */
package app.adid;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
	
	public boolean setOptOut(boolean optOut) throws RemoteException;
	
	public String getAdvertisingId() throws RemoteException;
  
  public boolean isLimitAdTrackingEnabled() throws RemoteException;
  
}
