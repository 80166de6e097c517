/*
 * Binds to the client telemetry service. It supplies the interface descriptor, the start action
 * and the extra Bundle used for the connection. It then turns the returned binder into the
 * TelemetryService that TelemetryAcceptor calls sendTelemetry on.
 */
package app.ads.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import r3.k_2;

import s3.g_2;
import s3.t_2;

public final class TelemetryServiceClient extends g_2
{
	private final t_2 options;
	
	public TelemetryServiceClient( Context context, Looper looper, s3.d_2 clientSettings, t_2 options,
	                               r3.d_2 connectionCallbacks, k_2 onConnectionFailedListener )
	{
		super( context, looper, 270, clientSettings, connectionCallbacks, onConnectionFailedListener );
		this.options = options;
	}
	
	@Override
	protected final Bundle A()
	{
		// Connection extras come from the t_2 options given at construction.
		return options.b();
	}
	
	@Override
	protected final String E()
	{
		// The same descriptor is queried in s; keep the two strings equal.
		return "com.google.android.gms.common.internal.service.IClientTelemetryService";
	}
	
	@Override
	protected final String F()
	{
		return "com.google.android.gms.common.telemetry.service.START";
	}
	
	@Override
	protected final boolean I()
	{
		return true;
	}
	
	@Override
	public final int k()
	{
		return 203400000;
	}
	
	@Override
	protected final IInterface s( IBinder binder )
	{
		if ( binder == null )
		{
			return null;
		}
		IInterface iInterface = binder.queryLocalInterface( "com.google.android.gms.common.internal.service.IClientTelemetryService" );
		
		// A same-process object is reused as is; otherwise the remote binder is wrapped in a new
		// TelemetryService proxy.
		if ( iInterface instanceof TelemetryService )
		{
			return ( TelemetryService ) iInterface;
		}
		else
		{
			return new TelemetryService( binder );
		}
	}
	
	@Override
	public final p3.d_2[] v()
	{
		return b4.d_2.b;
	}
}
