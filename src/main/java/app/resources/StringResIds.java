/*
 * Integer string resource ids fixed as constants; nothing here checks them against the app's
 * generated resources.
 */
package app.resources;

// Raw resource ids
public abstract class StringResIds {
    public static final int errorMessageId = 2131296743;

    public static final int emptyMessageId = 2131296744;
}
