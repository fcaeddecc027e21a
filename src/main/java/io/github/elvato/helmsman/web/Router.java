/*
 * Maps a request method and path to the first registered handler whose pattern fits. Routes are
 * added once through add and afterwards only read by find, which tries each pattern in
 * registration order. The private match step compares segment by segment and turns each brace
 * segment into a decoded, non-empty parameter. When a path fits only routes of other methods, find
 * reports that, so the caller can tell a wrong method from an unknown path.
 */
package io.github.elvato.helmsman.web;

import io.github.elvato.helmsman.auth.Role;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Method and path patterns to handlers; {@code {name}} in a pattern matches one path segment. */
public final class Router {

    @FunctionalInterface
    public interface Handler {
        void handle(Request req) throws Exception;
    }

    /** @param minRole null for a public route */
    public record Route(String method, List<String> parts, Role minRole, Handler handler) {}

    /**
     * @param route       null when nothing matches
     * @param wrongMethod the path matches a route of another method
     */
    public record Lookup(Route route, Map<String, String> params, boolean wrongMethod) {}

    /** Filled before the server starts, only read afterwards. */
    private final List<Route> routes = new ArrayList<>();

    /**
     * The pattern is split with limit -1 so empty segments are kept: "/a/{id}" becomes ["", "a",
     * "{id}"], and a trailing slash adds one more empty part that a path must also have.
     */
    public void add(String method, String pattern, Role minRole, Handler handler) {
        routes.add(new Route(method, List.of(pattern.split("/", -1)), minRole, handler));
    }

    /** The first route, in registration order, whose pattern and method match. */
    public Lookup find(String method, String path) {
        // The path is split the same way as patterns, so "/a/" has three segments and does not
        // match the two-segment pattern "/a".
        String[] segments = path.split("/", -1);
        boolean wrongMethod = false;
        for (Route route : routes) {
            Map<String, String> params = match(route.parts(), segments);
            if (params == null) {
                continue;
            }
            // Method names are compared exactly and case-sensitively.
            if (route.method().equals(method)) {
                return new Lookup(route, params, false);
            }
            // The scan goes on after a method mismatch, so a later route with the same pattern and
            // the right method is still found.
            wrongMethod = true;
        }
        return new Lookup(null, Map.of(), wrongMethod);
    }

    /** The decoded parameters, or null when the path does not fit the pattern. */
    private static Map<String, String> match(List<String> parts, String[] segments) {
        // A segment count mismatch rules the route out before any parameter is decoded.
        if (parts.size() != segments.length) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < segments.length; i++) {
            String part = parts.get(i);
            if (part.startsWith("{") && part.endsWith("}")) {
                String value = decode(segments[i]);
                // An empty or badly escaped value fails the whole route, so "/players/" never
                // matches "/players/{id}".
                if (value == null || value.isEmpty()) {
                    return null;
                }
                params.put(part.substring(1, part.length() - 1), value);
            } else if (!part.equals(segments[i])) {
                return null;
            }
        }
        return params;
    }

    /** Percent-decodes a path segment ("+" stays a plus); null for a malformed escape. */
    static String decode(String segment) {
        try {
            // URLDecoder treats "+" as a space, so each plus is first escaped as %2B: "a+b%20c"
            // decodes to "a+b c".
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
