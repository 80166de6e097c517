package ads;

import lifecycle.LifecycleHelper;

/**
 * Stand-in for the ad SDK's initializer (the real ad network cannot be had here). Initializing
 * turns the banner stand-in on; whether a banner is shown stays with the app's own rules.
 */
public final class AdsInitializer {
    private static final AdsInitializer instance = new AdsInitializer();
    private boolean initialized;

    private AdsInitializer() {
    }

    public static AdsInitializer getInstance() {
        return instance;
    }

    public synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            LifecycleHelper.enabled = true;
            LifecycleHelper.adsEnabled = true;
        }
    }
}
