/*
 * Rebuilds a StringTriple from a safe-parcel object. It reads field headers until the object's end
 * offset, routes ids 1 to 3 into the three strings and skips any other id. A field missing from
 * the parcel stays null.
 */
package app.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringTripleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String str = null;
        // validateObjectHeader returns the position just past this object, which bounds the read
        // loop below.
        int offset = SafeParcelReader.validateObjectHeader(parcel);
        String primary = null;
        String secondary = null;
        
        while(parcel.dataPosition() < offset) {
            int header = SafeParcelReader.readHeader(parcel);
            
            switch(SafeParcelReader.getFieldId(header))
            {
            case 1:
                primary = SafeParcelReader.createString(parcel, header);
                break;
            case 2:
                secondary = SafeParcelReader.createString(parcel, header);
                break;
            case 3:
                str = SafeParcelReader.createString(parcel, header);
                break;
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
            
            }
        }
      
        // Fails if reading did not stop exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, offset);
        return new StringTriple(primary, secondary, str);
    }
	
    @Override
    public final Object[] newArray(int size) {
        return new StringTriple[size];
    }
    
}
