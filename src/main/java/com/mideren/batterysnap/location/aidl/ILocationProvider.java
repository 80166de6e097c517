/*
 * Declares a Binder-based remote interface whose one call returns an android.location.Location for
 * the caller's precision, time and source options.
 */
package com.mideren.batterysnap.location.aidl;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILocationProvider extends IInterface {
	/**
	 * Callers must handle RemoteException, which is thrown when the cross-process call fails.
	 */
	public Location getLocation(int precision, int maxTime, boolean forceGPS,
			boolean useCellTower) throws RemoteException;

}
