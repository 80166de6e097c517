/*
 * Single-method callback that receives one b60 argument through onCompleted.
 */
package app.ads.model;

import com.google.android.gms.internal.ads.b60;

public interface ObjectCallback
{
	public void onCompleted( b60 args );
}
