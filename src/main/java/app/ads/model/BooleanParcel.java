/*
 * Parcelable wrapper around one boolean, written with SafeParcelWriter as field 1 inside an object
 * header and read back by BooleanParcelCreator.
 */
package app.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class BooleanParcel extends AbstractSafeParcelable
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
		// The returned position goes to finishObjectHeader so the recorded length covers field 1.
		int pos = SafeParcelWriter.beginObjectHeader( out );
		SafeParcelWriter.writeBoolean( out, 1, getValue() );
		SafeParcelWriter.finishObjectHeader( out, pos );
	}
}
