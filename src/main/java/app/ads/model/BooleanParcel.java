package app.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class BooleanParcel extends t3.a_2
{
	public static final Parcelable.Creator<BooleanParcel> CREATOR = new BooleanParcelCreator();
	
	BooleanParcel( boolean value )
	{
		this.value = value;
	}
	
	private final boolean value;
	
	public boolean getValue()
	{
		return value;
	}
	
	@Override
	public final void writeToParcel( Parcel out, int flags )
	{
		// Field ids written here must match the ids read in BooleanParcelCreator; id 1 carries the
		// value.
		int pos = t3.c_2.a( out );
		t3.c_2.c( out, 1, getValue() );
		t3.c_2.b( out, pos );
	}
}
