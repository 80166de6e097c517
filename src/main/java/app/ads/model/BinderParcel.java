/*
 * Parcelable holding a flag and two binders, written as fields 1, 2 and 3 to match the ids
 * BinderParcelCreator reads back; the second binder is kept in wrapped g1_2 form.
 */
package app.ads.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.adinfo.f1_2;
import app.adinfo.g1_2;

public final class BinderParcel extends t3.a_2
{
	public static final Parcelable.Creator<BinderParcel> CREATOR = new BinderParcelCreator();
	private final boolean enabled;
	private final g1_2 binderInterface;
	private final IBinder extraBinder;
	
	BinderParcel( boolean enabled, IBinder binderInterface, IBinder extraBinder )
	{
		this.enabled = enabled;
		// A null binder stays null instead of being passed to f1_2.f6.
		this.binderInterface = binderInterface != null ? f1_2.f6( binderInterface ) : null;
		this.extraBinder = extraBinder;
	}
	
	public final boolean getEnabled()
	{
		return enabled;
	}
	
	public final g1_2 getBinderInterface()
	{
		return binderInterface;
	}
	
	@Override
	public final void writeToParcel( Parcel out, int flags )
	{
		int pos = t3.c_2.a( out );
		t3.c_2.c( out, 1, enabled );
		// Turns the stored interface back into its binder, writing null when none was set.
		t3.c_2.j( out, 2, binderInterface == null ? null : binderInterface.asBinder(), false );
		t3.c_2.j( out, 3, extraBinder, false );
		t3.c_2.b( out, pos );
	}
}
