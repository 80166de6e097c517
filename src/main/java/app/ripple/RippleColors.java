/*
 * Derives ripple colors from a control's ColorStateList and checks state sets. createRippleColors
 * maps selected, focused and every other state to the input's selected+pressed, focused and
 * pressed colors, each with its alpha doubled. ensureNonTransparentDefault puts a transparent list
 * in place of null and warns about a transparent default on older API levels.
 */
package app.ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.StateSet;

public abstract class RippleColors {

    private static final int[] statePressed = {
        android.R.attr.state_pressed
    };

    private static final int[] stateFocused = {
        android.R.attr.state_focused
    };

    private static final int[] stateSelectedPressed = {
        android.R.attr.state_selected,
        android.R.attr.state_pressed
    };

    private static final int[] stateSelected = {
        android.R.attr.state_selected
    };

    private static final int[] stateEnabledPressed = {
        android.R.attr.state_enabled,
        android.R.attr.state_pressed
    };

    static final String tag = RippleColors.class.getSimpleName();

    /**
     * A null list yields transparent, whose alpha stays 0 after doubling; a state with no matching
     * entry falls back to the default color.
     */
    private static int getRippleColorForState(
        ColorStateList colorStateList, int[] state) {
        int color = (colorStateList != null)
            ? colorStateList.getColorForState(state, colorStateList.getDefaultColor())
            : Color.TRANSPARENT;
        return withDoubledAlpha(color);
    }

    public static ColorStateList createRippleColors(
        ColorStateList colorStateList) {
        int[][] states = new int[3][];
        int[] colors = new int[3];
        int i = 0;
        states[i] = stateSelected;
        colors[i] = getRippleColorForState(colorStateList, stateSelectedPressed);
        i++;
        states[i] = stateFocused;
        colors[i] = getRippleColorForState(colorStateList, stateFocused);
        i++;
        // StateSet.NOTHING matches any state, and ColorStateList uses the first matching entry, so
        // this catch-all entry must stay last.
        states[i] = StateSet.NOTHING;
        colors[i] = getRippleColorForState(colorStateList, statePressed);
        return new ColorStateList(states, colors);
    }

    public static ColorStateList ensureNonTransparentDefault(
        ColorStateList colorStateList) {
        if (colorStateList == null) {
            return ColorStateList.valueOf(Color.TRANSPARENT);
        }
        // Warns on API 27 and below when the default color is fully transparent but the
        // enabled+pressed color is not; the list is returned unchanged either way.
        if (Build.VERSION.SDK_INT <= 27 && Color.alpha(colorStateList.getDefaultColor()) == 0 && Color.alpha(colorStateList.getColorForState(stateEnabledPressed, Color.TRANSPARENT)) != 0) {
            Log.w(tag, "Use a non-transparent color for the default color as it will be used to finish ripple animations.");
        }
        return colorStateList;
    }

    /**
     * True only when state_enabled appears together with focused, pressed or hovered. {enabled,
     * pressed} gives true; {pressed} alone gives false.
     */
    public static boolean hasEnabledInteractiveState(int[] stateSet) {
        boolean hasState = false;
        boolean stateFocusOrPressed = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                hasState = true;
            } else if (state == android.R.attr.state_focused ||
                state == android.R.attr.state_pressed ||
                state == android.R.attr.state_hovered) {
                stateFocusOrPressed = true;
            }
        }
        return hasState && stateFocusOrPressed;
    }

    /**
     * Doubles the alpha with a cap of 255: alpha 64 becomes 128, and alpha 200 becomes 255.
     */
    private static int withDoubledAlpha(int color) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, Math.min(Color.alpha(color) * 2, 255));
    }
}
