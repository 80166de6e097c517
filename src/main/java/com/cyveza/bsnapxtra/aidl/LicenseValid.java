package com.cyveza.bsnapxtra.aidl;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface; every call may cross a process boundary and fail with RemoteException when the
 * remote service is gone.
 */
public interface LicenseValid extends IInterface {
	/**
	 * checks if the license is valid
	 * 
	 * @return true if the currently active license is valid, false otherwise
	 */
	boolean checkLicense() throws RemoteException;
}
