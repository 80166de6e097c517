package lifecycle;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner helper (the real ad network cannot be had here). It shows a
 * plain view that says it is an ad placeholder, and follows the host activity's lifecycle.
 */
public class LifecycleHelper {
    /** Set once the ad SDK stand-in is initialized (ads.AdsInitializer). */
    public static boolean enabled;
    /** Set with enabled: the remove-ads offer is only shown while ads are on. */
    public static boolean adsEnabled;

    private final Activity activity;
    private TextView banner;
    private boolean paused;

    public LifecycleHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Puts the placeholder banner into the container. The location is what a real SDK would use
     * for targeting; here it only goes into the placeholder text.
     */
    public void show(ViewGroup container, Location location) {
        if (banner == null) {
            banner = new TextView(activity);
            banner.setGravity(Gravity.CENTER);
            banner.setBackgroundColor(Color.LTGRAY);
            banner.setTextColor(Color.BLACK);
        }
        banner.setText(location == null ? "Ad placeholder" : "Ad placeholder (location known)");
        if (banner.getParent() == null) {
            container.addView(banner, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /** Removes the banner from its container; the helper is not used again after this. */
    public void destroy() {
        if (banner != null && banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banner = null;
    }
}
