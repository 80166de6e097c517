package com.cyveza.bsnapxtra.aidl;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Remote bitmap store; getBitmaps returns a raw List, so callers must cast elements themselves.
 * Resource ids arrive packed into one String rather than a list.
 */
public interface XtraBitmaps extends IInterface {
	/**
	 * stores bitmaps
	 * 
	 * @param idWaterMark
	 *            resource id of the water mark
	 * @param templateName
	 *            the name of the template
	 * @param resources
	 *            ids of resources to use for the template
	 */
	void storeBitmap(int idWaterMark, String templateName, String resources)
			throws RemoteException;

	/**
	 * retrieves the list of stored bitmaps
	 */
	public List getBitmaps() throws RemoteException;

	/**
	 * clears the stored bitmaps
	 */
	void clearBitmaps() throws RemoteException;
}
