/*
 * Adjusts colors for elevation. applyOverlay returns a color unchanged unless the helper is
 * enabled and the color, passed through a_2.k with 255, equals surfaceColor. Otherwise it blends
 * the color toward primaryColor by an amount that grows with elevation, then optionally mixes in
 * overlayColor.
 */
package app.ui.color;

import android.content.Context;
import android.graphics.Color;

import y4.b_2;

public class ElevationColorHelper {
    /**
     * Math.round of 5.1 gives 5.
     */
    private static final int CONTRAST_ALPHA_THRESHOLD = (int) Math.round(5.1000000000000005d);
    private final boolean enabled;
    private final int overlayColor;
    private final int primaryColor;
    private final int surfaceColor;
    private final float density;

    /**
     * Reads the flag and three colors through b_2.b and s4.a_2.b with l4.a_2 keys, defaulting to
     * false and 0, plus the display density.
     */
    public ElevationColorHelper(Context context) {
        this(b_2.b(context, l4.a_2.j, false), s4.a_2.b(context, l4.a_2.i, 0), s4.a_2.b(context, l4.a_2.h, 0), s4.a_2.b(context, l4.a_2.f, 0), context.getResources().getDisplayMetrics().density);
    }

    private boolean isSurfaceColor(int color) {
        return androidx.core.graphics.a_2.k(color, 255) == this.surfaceColor;
    }

    public float calculateOverlayAlpha(float elevation) {
        float density = this.density;
        if (density <= 0.0f || elevation <= 0.0f) {
            return 0.0f;
        }
        // Grows logarithmically with elevation in density units: elevation 2 at density 2 gives
        // (ln 2 × 4.5 + 2) / 100 ≈ 0.051; a nonpositive density or elevation returns 0, avoiding
        // division by zero.
        return Math.min(((((float) Math.log1p(elevation / density)) * 4.5f) + 2.0f) / 100.0f, 1.0f);
    }

    public int compositeOverlay(int color, float elevation) {
        float overlayAlpha = calculateOverlayAlpha(elevation);
        // Alpha is read before blending and passed back in at the end, so the result keeps the
        // input's alpha.
        int alpha = Color.alpha(color);
        int result = s4.a_2.j(androidx.core.graphics.a_2.k(color, 255), this.primaryColor, overlayAlpha);
        if (overlayAlpha > 0.0f) {
            int overlay = this.overlayColor;
            // An overlay color of 0 skips the second blending step.
            if (overlay != 0) {
                result = s4.a_2.i(result, androidx.core.graphics.a_2.k(overlay, CONTRAST_ALPHA_THRESHOLD));
            }
        }
        return androidx.core.graphics.a_2.k(result, alpha);
    }

    public int applyOverlay(int color, float elevation) {
        return (this.enabled && isSurfaceColor(color)) ? compositeOverlay(color, elevation) : color;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public ElevationColorHelper(boolean enabled, int primaryColor, int overlayColor, int surfaceColor, float density) {
        this.enabled = enabled;
        this.primaryColor = primaryColor;
        this.overlayColor = overlayColor;
        this.surfaceColor = surfaceColor;
        this.density = density;
    }
}
