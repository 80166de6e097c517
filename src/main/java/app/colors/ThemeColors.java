/*
 * Reads colors from the current theme and mixes them. A theme attribute is resolved through
 * AttributeResolver into a TypedValue, and resolveColor turns that into an ARGB int, either by
 * loading the referenced color resource or by taking the inline data. The alpha and blend helpers
 * then scale opacity and composite one color over another.
 */
package app.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.resources.AttributeResolver;

/**
 * Utility class to get colors from the app theme.
 */
public abstract class ThemeColors {
    /**
     * Applies an alpha (opacity) value to an RGB color.
     * @param rgb The RGB color to transform
     * @param alpha The alpha (from 0x00 to 0xFF)
     * @return An ARGB color with the desired alpha level
     */
    public static int withAlpha(int rgb, int alpha) {
        // Scales the color's existing alpha rather than replacing it: an alpha byte of 0xFF with
        // alpha 0x80 gives 255*128/255 = 128. An input whose alpha byte is 0 stays fully
        // transparent.
        return ColorUtils.setAlphaComponent(rgb, (Color.alpha(rgb) * alpha) / 255);
    }

    public static int getThemeColor(Context context, int attrId, int defColor) {
        Integer color = getThemeColorOrNull(context, attrId);
        return color != null ? color.intValue() : defColor;
    }

    public static int getColorByName(Context context, int attrId, String defColorName) {
        return resolveColor(context, AttributeResolver.resolveOrThrow(context, attrId, defColorName));
    }

    public static int getViewColor(View view, int attrId) {
        return resolveColor(view.getContext(), AttributeResolver.resolveForView(view, attrId));
    }

    public static int getViewColorOrDefault(View view, int attrId, int defColor) {
        // Resolves against the view's context theme, not through resolveForView as getViewColor
        // does, and falls back to defColor when the attribute is not found.
        return getThemeColor(view.getContext(), attrId, defColor);
    }

    public static Integer getThemeColorOrNull(Context context, int attrId) {
        TypedValue typedValue = AttributeResolver.resolve(context, attrId);
        if (typedValue != null)
            return resolveColor(context, typedValue);
        return null;
    }

    public static ColorStateList getColorStateList(Context context, int attrId) {
        TypedValue typedValue = AttributeResolver.resolve(context, attrId);
        if (typedValue == null)
            return null;
        // A resource id wins over inline data. An inline value of 0 (transparent black) gives null
        // rather than a one-color list.
        if (typedValue.resourceId != 0)
            return ContextCompat.getColorStateList(context, typedValue.resourceId);
        if (typedValue.data != 0)
            return ColorStateList.valueOf(typedValue.data);
        return null;
    }

    public static boolean isDark(int color) {
        // True only for a nonzero color whose luminance is below 0.5. The value 0 always gives
        // false.
        return color != 0 && ColorUtils.calculateLuminance(color) < 0.5d;
    }

    public static int blendWith(int colorFrom, int colorTo) {
        // colorTo is the foreground composited over colorFrom.
        return ColorUtils.compositeColors(colorTo, colorFrom);
    }

    public static int blendAlpha(int colorFrom, int colorTo, float alphaTo) {
        // alphaTo scales colorTo's own alpha before blending: alpha 255 with alphaTo 0.2 rounds to
        // 51.
        return blendWith(colorFrom, ColorUtils.setAlphaComponent(colorTo, Math.round(Color.alpha(colorTo) * alphaTo)));
    }

    public static int blendViewColors(View view, int attrId, int attrToId, float alphaTo) {
        int color = getViewColor(view, attrId);
        int colorTo = getViewColor(view, attrToId);
        return blendAlpha(color, colorTo, alphaTo);
    }

    private static int resolveColor(Context context, TypedValue typedValue) {
        // A nonzero resourceId means the attribute points to a color resource, which is loaded;
        // otherwise data holds the color value itself.
        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
    }
}
