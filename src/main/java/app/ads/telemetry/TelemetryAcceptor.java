/*
 * Task body run against a connected TelemetryServiceClient. It sends the q_2 data stored at
 * construction through the service's sendTelemetry, then calls c(null) on the j_2 source once that
 * call returns.
 */
package app.ads.telemetry;

import k4.j_2;

import r3.l_2;

import s3.q_2;

public final class TelemetryAcceptor implements l_2
{
	public final q_2 listener;
	
	public TelemetryAcceptor( q_2 configuration )
	{
		this.listener = configuration;
	}
	
	@Override
	public final void accept( Object client, Object taskCompletionSource )
	{
		int apiVersion = TelemetryClient.apiVersion;
		( ( TelemetryService ) ( ( TelemetryServiceClient ) client ).D() ).sendTelemetry( listener );
		(( j_2 ) taskCompletionSource ).c( null );
	}
}
