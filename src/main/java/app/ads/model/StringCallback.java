/*
 * Single-method callback that receives a b60 value together with a String named json through
 * onResult.
 */
package app.ads.model;

import com.google.android.gms.internal.ads.b60;

public interface StringCallback
{
	public void onResult( b60 args, String json );
}
