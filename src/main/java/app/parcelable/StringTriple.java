/*
 * Immutable holder of three strings that writes itself as a safe-parcel object with field ids 1, 2
 * and 3 for primary, secondary and tertiary. StringTripleCreator reads the same ids back, so the
 * ids must stay in step.
 */
package app.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringTriple extends AbstractSafeParcelable {
	public StringTriple(String str1, String str2, String str3) {
		this.primary = str1;
		this.secondary = str2;
		this.tertiary = str3;
	}
	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		int offset = SafeParcelWriter.beginObjectHeader(parcel);
		// With writeNull false, a null string writes no field at all, so the creator leaves that
		// member null on read.
		SafeParcelWriter.writeString(parcel, 1, this.primary, false);
		SafeParcelWriter.writeString(parcel, 2, this.secondary, false);
		SafeParcelWriter.writeString(parcel, 3, this.tertiary, false);
		SafeParcelWriter.finishObjectHeader(parcel, offset);
	}
	public final static Parcelable.Creator<StringTriple> CREATOR = new StringTripleCreator();
	public final String primary;
	public final String secondary;
	public final String tertiary;
	}
