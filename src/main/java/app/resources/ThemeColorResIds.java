/*
 * Integer theme color resource ids fixed as constants; nothing here checks them against the app's
 * generated resources.
 */
package app.resources;

// Raw resource ids
public abstract class ThemeColorResIds {

    public static final int primaryColorId = 2131230840;

    public static final int accentColorId = 2131230841;

    public static final int dividerColorId = 2131230842;

}
