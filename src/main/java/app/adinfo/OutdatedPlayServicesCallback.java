/*
 * Ad loader used with NoOpAdManager. Its warning says that Google Play services is missing or out
 * of date. requestAd routes to handleLoadError with code 1, which logs that warning and posts an
 * OutdatedPlayServicesRunnable to AdsUtil.mainHandler, so the follow-up runs on that handler
 * rather than in the caller. The status queries always report not loaded and give no adapter
 * version or mediation class.
 */
package app.adinfo;

import util.AdsLogger;
import util.AdsUtil;

import java.util.Objects;

final class OutdatedPlayServicesCallback extends AdCallbackBase {
    final NoOpAdManager adManager;

    @Override
    public final void requestAd(AdRequest request) {
        handleLoadError(request, 1);
    }

    @Override
    public final void handleLoadError(AdRequest request, int code) {
        AdsLogger.warn("This app is using a lightweight version of the Google Mobile Ads SDK " +
                "that requires the latest Google Play services to be installed, but " +
                "Google Play services is either missing or out of date.");
        AdsUtil.mainHandler.post(new OutdatedPlayServicesRunnable(this));
    }


    @Override
    public final boolean isAdLoaded() {
        return false;
    }

    @Override
    public final String getAdapterVersionName() {
        return null;
    }

    @Override
    public final String getMediationClassName() {
        return null;
    }

    OutdatedPlayServicesCallback(final NoOpAdManager manager, final byte[] array) {
        // A null manager fails here with a NullPointerException.
        adManager = Objects.requireNonNull(manager);
    }
}
