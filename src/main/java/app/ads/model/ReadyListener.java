/*
 * Single-method listener that receives a LoadedAd through onReady.
 */
package app.ads.model;

public interface ReadyListener
{
	public void onReady( LoadedAd capabilities );
}
