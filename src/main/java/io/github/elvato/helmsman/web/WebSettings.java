/*
 * Checks the raw web.* values and builds WebSettings around a WebConfig. parse rejects
 * out-of-range ports, resolves the TLS files against the given folder and requires both or
 * neither, and defaults a blank bind to every interface. It also copies the proxy list and reduces
 * the public URL to a scheme, a host and an optional port. Bad values raise
 * IllegalArgumentException naming the setting.
 */
package io.github.elvato.helmsman.web;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/** Parsed {@code web.*} settings. */
public record WebSettings(boolean enabled, WebConfig server, String publicUrl) {

    public static final int DEFAULT_PORT = 8180;

    public static WebSettings parse(boolean enabled, String bind, int port, String publicUrl,
            String tlsCert, String tlsKey, List<String> trustedProxies, Path folder) {
        // Port 0 and values above 65535 are rejected.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("web.port must be from 1 to 65535, not " + port);
        }
        Path cert = file(tlsCert, folder);
        Path key = file(tlsKey, folder);
        // Exactly one of the two files set is an error, and neither set means plain HTTP.
        if ((cert == null) != (key == null)) {
            throw new IllegalArgumentException("web.tls needs both cert and key, or neither");
        }
        String host = bind == null || bind.isBlank() ? "0.0.0.0" : bind.trim();
        // List.copyOf stores an unmodifiable copy and throws on a null list or null elements.
        return new WebSettings(enabled, new WebConfig(host, port, cert, key,
                List.copyOf(trustedProxies)), publicUrl(publicUrl));
    }

    static String publicUrl(String value) {
        if (value == null || value.isBlank()) return null;
        String url = value.trim().replaceAll("/+$", "");
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        String scheme = uri == null || uri.getScheme() == null
                ? ""
                : uri.getScheme().toLowerCase(Locale.ROOT);
        // Only http or https with a host and an optional port is accepted; an unparsable value, or
        // any path, query, fragment or user info, is rejected.
        if (uri == null
                || (!scheme.equals("http") && !scheme.equals("https"))
                || uri.getHost() == null
                || !uri.getRawPath().isEmpty()
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("web.public-url must be just an address like"
                    + " https://panel.example.com (no path), not " + value.trim());
        }
        return url;
    }

    private static Path file(String value, Path folder) {
        // Relative paths resolve under the folder, while absolute paths are kept as given.
        return value == null || value.isBlank() ? null : folder.resolve(value.trim());
    }
}
