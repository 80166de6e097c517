/*
 * Client for the "ClientTelemetry.API" that turns each b(q_2) call into a task with feature
 * b4.d_2.a, flag c set to false and a TelemetryAcceptor carrying the data, and then passes that
 * task to the inherited d.
 */
package app.ads.telemetry;

import android.content.Context;

import k4.i_2;

import r3.n_2;

import s3.q_2;
import s3.s_2;
import s3.t_2;

public final class TelemetryClient extends q3.e_2 implements s_2
{
	public TelemetryClient( Context context, t_2 options )
	{
		super( context, api, options, q3.e_2.a_2.c );
	}
	
	/**
	 * Keep this order: static initializers run top to bottom, and api needs factory and clientKey
	 * already set.
	 */
	private static final q3.a_2.g_2 clientKey = new q3.a_2.g_2();
	private static final q3.a_2.a_3 factory = new TelemetryClientFactory();
	private static final q3.a_2 api = new q3.a_2( "ClientTelemetry.API", factory, clientKey );
	public static final int apiVersion = 0;
	
	@Override
	public final i_2 b( q_2 telemetryData )
	{
		n_2.a_2 builder = r3.n_2.a();
		builder.d( b4.d_2.a );
		builder.c( false );
		builder.b( new TelemetryAcceptor( telemetryData ) );
		return d( builder.a() );
	}
}
