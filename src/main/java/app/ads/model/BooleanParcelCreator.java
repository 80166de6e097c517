package app.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class BooleanParcelCreator implements Parcelable.Creator<BooleanParcel>
{
	@Override
	public final BooleanParcel createFromParcel( Parcel in )
	{
		// Fields are read until the end offset of the object header; ids this version doesn't know
		// are skipped.
		int pos = t3.b_2.y( in );
		// A parcel without field 1 yields false.
		boolean value = false;
		while ( in.dataPosition() < pos )
		{
			int word = t3.b_2.r( in );
			switch ( t3.b_2.l( word ) )
			{
			default:
				t3.b_2.x( in, word );
				break;
			case 1:
				value = t3.b_2.m( in, word );
				break;
			}
		}
		// Stops with an error if the read ran past the declared end of the object.
		t3.b_2.k( in, pos );
		return new BooleanParcel( value );
	}
	
	@Override
	public final BooleanParcel[] newArray( int size )
	{
		return new BooleanParcel[ size ];
	}
}
