/*
 * Creates the TelemetryServiceClient for the telemetry API, casting the untyped options object to
 * t_2, so any other type throws ClassCastException.
 */
package app.ads.telemetry;

import android.content.Context;
import android.os.Looper;

import r3.k_2;

import s3.t_2;

final class TelemetryClientFactory extends q3.a_2.a_3
{
	@Override
	public final q3.a_2.f_2 b( Context context, Looper looper, s3.d_2 clientSettings, Object o, r3.d_2 connectionCallbacks, k_2 onConnectionFailedListener )
	{
		return new TelemetryServiceClient( context, looper, clientSettings, ( t_2 ) o, connectionCallbacks, onConnectionFailedListener );
	}
}
