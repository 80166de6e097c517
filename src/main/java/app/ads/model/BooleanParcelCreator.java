/*
 * Reads a BooleanParcel by scanning SafeParcel field headers up to the object's end and taking
 * field 1 as the value.
 */
package app.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BooleanParcelCreator implements Parcelable.Creator<BooleanParcel>
{
	@Override
	public final BooleanParcel createFromParcel( Parcel in )
	{
		int pos = SafeParcelReader.validateObjectHeader( in );
		// Stays false when field 1 is absent.
		boolean value = false;
		while ( in.dataPosition() < pos )
		{
			int word = SafeParcelReader.readHeader( in );
			switch ( SafeParcelReader.getFieldId( word ) )
			{
			default:
				// Other ids are skipped rather than failing, so parcels with extra fields still
				// load.
				SafeParcelReader.skipUnknownField( in, word );
				break;
			case 1:
				value = SafeParcelReader.readBoolean( in, word );
				break;
			}
		}
		// Checks that reading stopped exactly at the object's end position.
		SafeParcelReader.ensureAtEnd( in, pos );
		return new BooleanParcel( value );
	}
	
	@Override
	public final BooleanParcel[] newArray( int size )
	{
		return new BooleanParcel[ size ];
	}
}
