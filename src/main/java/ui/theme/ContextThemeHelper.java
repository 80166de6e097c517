/*
 * Builds a themed Context for a view from its attributes: it reads the materialThemeOverlay
 * resource, wraps the context in a ContextThemeWrapper with it, applies any extra style attributes
 * the caller names, and last applies a theme attribute set on the view. With no overlay, or when
 * the context already wraps that same overlay id, the original context comes back unchanged.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ContextThemeHelper {

    /**
     * Index 0 is the platform theme attribute and index 1 the AppCompat one; getThemeOverrideId
     * prefers index 0.
     */
    private static final int[] themeAttrs = new int[]{android.R.attr.theme, androidx.appcompat.R.attr.theme};
    private static final int[] styleAttrs = new int[]{com.google.android.material.R.attr.materialThemeOverlay};

    /**
     * Returns 0 when neither theme attribute is set.
     */
    private static int getThemeOverrideId(Context context, AttributeSet attributeSet)
    {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, themeAttrs);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        int resourceId2 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        return resourceId != 0 ? resourceId : resourceId2;
    }

    /**
     * Resolves each attribute in array to a resource id, using n as the default style attribute
     * and n2 as the default style resource, with 0 for unset ones; an empty array skips the lookup
     * and yields an empty result.
     */
    private static int[] getResourceIds(Context context, AttributeSet attributeSet, int[] array, int n, int n2)
    {
        int length = array.length;
        final int[] array2 = new int[length];
        if (array.length > 0)
        {
            final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, array, n, n2);
            for (int i = 0; i < array.length; ++i) {
                array2[i] = obtainStyledAttributes.getResourceId(i, 0);
            }
            obtainStyledAttributes.recycle();
        }
        return array2;
    }

    /**
     * styleAttrs has one entry, so index 0 is the overlay id, or 0 if unset.
     */
    private static int getFirstResourceId(Context context, AttributeSet attributeSet, int n, int n2)
    {
        return getResourceIds(context, attributeSet, styleAttrs, n, n2)[0];
    }

    public static Context wrapContext(Context context, AttributeSet attributeSet, int n, int n2) {
        // No extra style attributes are applied on this path.
        return wrapContextWithStyles(context, attributeSet, n, n2, new int[0]);
    }

    public static Context wrapContextWithStyles(Context context, AttributeSet attributeSet, int n, int n2, int[] array)
    {
        final int firstResourceId = getFirstResourceId(context, attributeSet, n, n2);
        // Skips wrapping when the context is already a ContextThemeWrapper with this same theme, avoiding nested
        // wrappers.
        boolean b = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == firstResourceId;
        // With no overlay the theme attributes are not read at all, so a theme attribute alone
        // does not wrap the context.
        if (firstResourceId == 0 || b) {
            return context;
        }

        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, firstResourceId);
        int[] resourceIds = getResourceIds(context, attributeSet, array, n, n2);
        // Extra styles are applied in array order with force set, so later ones override earlier
        // ones; unset entries, which are 0, are skipped.
        for (int length = resourceIds.length, i = 0; i < length; ++i) {
            int n3 = resourceIds[i];
            if (n3 != 0) {
                themedContext.getTheme().applyStyle(n3, true);
            }
        }
        // Applied last, the view's own theme attribute overrides the overlay and extra styles; it
        // is read from the original context, not the themed one.
        final int themeOverrideId = getThemeOverrideId(context, attributeSet);
        if (themeOverrideId != 0) {
            themedContext.getTheme().applyStyle(themeOverrideId, true);
        }
        return themedContext;
    }
}
