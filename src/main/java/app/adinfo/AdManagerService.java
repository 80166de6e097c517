/*
 * Declares the binder-facing operations (it extends IInterface) for configuring, loading and
 * controlling one ad. Callers set the ad unit, size, listeners, video and request options, then
 * load with an AdRequest and query load state, response info, extras and the video controller.
 * Only signatures are given, so call order and threading are set by each implementation.
 */
package app.adinfo;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.internal.ads.cw;
import com.google.android.gms.internal.ads.fi0;
import com.google.android.gms.internal.ads.ii0;
import com.google.android.gms.internal.ads.l20;
import com.google.android.gms.internal.ads.sk0;

import wrapper.ViewWrapper;

public interface AdManagerService extends IInterface {
    void setTimeout(final long p0);

    void attachView(final ViewWrapper p0);

    String getMediationAdapterClassName();

    void setAdListener(final AdListener p0);

    void resume();

    void setAdEventTracker(final ii0 p0, final String p1);

    void setAppEventCallback(final AppEventCallback p0);

    void stop();

    boolean isLoaded();

    void destroy();

    ViewWrapper getWrappedView();

    void setAdUnitId(final String p0);

    void setFullScreenContentCallback(final FullScreenCallback p0);

    void setAdMobAppId(final String p0);

    boolean isLoading();

    void setImmersive(final boolean p0);

    /**
     * The only parameter here with a written name; the others follow the p0/p1 pattern.
     */
    void setCustomAdListener(CustomAdListener customAdListener);

    void setNativeAdOptions(final sk0 p0);

    void setAdMetadataListener(final AdMetadataListener p0);

    void setAdSize(final AdSize p0);

    AdSize getAdSize();

    void setVideoOptions(final VideoOptions p0);

    void setMuted(final boolean p0);

    void setRequestConfiguration(final RequestConfiguration p0);

    Bundle getExtras();

    long getTimestamp();

    void setOnAdInspectorListener(final fi0 p0);

    void setAppEventListenerImpl(final AppEventListener p0);

    VideoController getVideoController();

    AdListener getAdListener();

    void setRewardListener(final RewardListener p0);

    void setVideoListener(final l20 p0);

    void setVideoEventListener(final cw p0);

    String getAdapterVersion();

    ResponseInfo getResponseInfo();

    void setCustomClickListener(final CustomClickListener p0);

    /**
     * isLoaded, isLoading and isReady are three separate queries, each answered independently by
     * the implementation.
     */
    boolean isReady();

    String getAdUnitId();

    void initialize();

    void pause();

    AppEventListener getAppEventListener();

    /**
     * The plain load returns a boolean to its caller.
     */
    boolean loadAd(final AdRequest p0);

    /**
     * loadAdWithListener returns nothing, so any outcome can reach the caller only through the
     * AdLoadListener passed with the request.
     */
    void loadAdWithListener(final AdRequest p0, AdLoadListener listener);
}
