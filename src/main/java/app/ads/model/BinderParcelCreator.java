/*
 * Rebuilds a BinderParcel by walking tagged fields up to the end position and keeping whatever ids
 * 1 to 3 supply.
 */
package app.ads.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class BinderParcelCreator implements Parcelable.Creator<BinderParcel>
{
	@Override
	public final BinderParcel createFromParcel( Parcel in )
	{
		int pos = t3.b_2.y( in );
		boolean enabled = false;
		IBinder binderInterface = null;
		IBinder extraBinder = null;
		// Fields may arrive in any order; an id absent from the parcel leaves its default of false
		// or null.
		while ( in.dataPosition() < pos )
		{
			int word = t3.b_2.r( in );
			int id = t3.b_2.l( word );
			switch ( id )
			{
			// Unknown ids are skipped, so parcels carrying extra fields still read.
			default:
				t3.b_2.x( in, word );
				break;
			case 1:
				enabled = t3.b_2.m( in, word );
				break;
			case 2:
				binderInterface = t3.b_2.s( in, word );
				break;
			case 3:
				extraBinder = t3.b_2.s( in, word );
				break;
			}
		}
		// Uses the end position taken before the loop.
		t3.b_2.k( in, pos );
		return new BinderParcel( enabled, binderInterface, extraBinder );
	}
	
	@Override
	public final BinderParcel[] newArray( int size )
	{
		return new BinderParcel[ size ];
	}
}
