/*
 * Resolves every outgoing request address and user-facing link through one optional system
 * property. When the property is set, the result is that base plus the path; when it is unset, the
 * caller's own protocol and host, or its default base, are used. Both public methods reread the
 * property on each call, so a change at run time applies to the next request.
 */
package snapshot.report;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds the addresses of the outside servers. One setting, the system property
 * {@value #BASE_URL_PROPERTY} (scheme, host and port, e.g. {@code http://localhost:8080}), points
 * every request at that one server instead, such as the local replacement in stubs/; unset, each
 * request goes to the host the code names.
 */
public final class ServerUrls {

    public static final String BASE_URL_PROPERTY = "vellavia.server.url";

    private ServerUrls() {
    }

    /**
     * The base URL set, without a trailing "/", or null when unset.
     */
    private static String baseUrl() {
        String base = System.getProperty(BASE_URL_PROPERTY);
        // A blank or whitespace-only value counts as unset.
        if (base == null || base.trim().isEmpty()) {
            return null;
        }
        base = base.trim();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * {@code new URL(protocol, host, file)}, or the base URL followed by {@code file} when set.
     * {@code file} starts with "/".
     */
    public static URL url(String protocol, String host, String file) throws MalformedURLException {
        String base = baseUrl();
        return base == null ? new URL(protocol, host, file) : new URL(base + file);
    }

    /**
     * {@code defaultBase + file} for a link shown to the user, with the base URL in place of
     * {@code defaultBase} when set.
     */
    public static String link(String defaultBase, String file) {
        String base = baseUrl();
        return (base == null ? defaultBase : base) + file;
    }
}
