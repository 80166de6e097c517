/*
 * AdManagerBase implementation whose setters for callbacks, listeners, options and sizes ignore
 * their arguments, except setListener, which keeps the AdListener for getListener. newAdLoader and
 * createAdLoader each return a fresh OutdatedPlayServicesCallback bound to this manager. As a
 * result, requestAd on such a loader goes to that callback's error path and nothing loads.
 */
package app.adinfo;

import app.ads.model.BinderParcel;
import app.ads.model.BooleanParcel;

import com.google.android.gms.internal.ads.e60;
import com.google.android.gms.internal.ads.h60;
import com.google.android.gms.internal.ads.jb0;
import com.google.android.gms.internal.ads.k60;
import com.google.android.gms.internal.ads.n60;
import com.google.android.gms.internal.ads.s60;
import com.google.android.gms.internal.ads.v60;
import com.google.android.gms.internal.ads.w40;
import com.google.android.gms.internal.ads.za0;

public final class NoOpAdManager extends AdManagerBase {
    /**
     * The only state this class keeps; written by setListener and read by getListener.
     */
    private AdListener listener;

    @Override
    public final void setAppEventHandler(final BooleanParcel booleanParcel) {
    }

    @Override
    public final void setNativeAdCallback(final BinderParcel binderParcel) {
    }

    @Override
    public final void setNativeAdCallbacks(final String s, final n60 n60, final k60 k60) {
    }

    @Override
    public final void setFullScreenCallback(final FullScreenCallback fullScreenCallback) {
    }

    @Override
    public final void setNativeAdListener(final w40 w40) {
    }

    @Override
    public final void setAdRequestListener(final jb0 jb0) {
    }

    @Override
    public final void setAdClickListener(final e60 e60) {
    }

    @Override
    public final void setOnAdEventListener(final h60 h60) {

    }

    @Override
    public final void setOnAdLoadedListener(v60 v60) {
    }

    /**
     * Not an override, but it behaves the same as createAdLoader; no loader is cached, so every
     * call yields a new instance.
     */
    public final AdLoader newAdLoader() {
        // The null argument fills the constructor's byte array parameter.
        return new OutdatedPlayServicesCallback(this, null);
    }

    @Override
    public final AdLoader createAdLoader() {
        return new OutdatedPlayServicesCallback(this, null);
    }


    @Override
    public final void setListener(final AdListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setVideoOptions(final za0 za0) {
    }

    @Override
    public final void loadAdWithSize(final s60 o, final AdSize adSize) {
    }

    /**
     * Package-private, so only classes in app.adinfo can read the stored listener.
     */
    final AdListener getListener() {
        return this.listener;
    }
}
