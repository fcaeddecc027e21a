/*
 * Serves the dashboard's files from the class path and falls back to index.html for any other
 * path, so the page's own routes load the app. serve accepts only GET and HEAD, rebuilds a
 * relative resource name from the decoded path, and picks a content type from the file extension.
 * send reads a resource whole and answers with it, or reports that it does not exist.
 */
package io.github.elvato.helmsman.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The dashboard page and its files, from the class path under one root. A path naming a file
 * there gets that file; every other path is a page route of the app and gets index.html.
 */
public final class StaticFiles {

    /** Only files of these kinds are served as themselves. */
    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=utf-8",
            "js", "text/javascript; charset=utf-8",
            "css", "text/css; charset=utf-8",
            "json", "application/json; charset=utf-8",
            "png", "image/png",
            "svg", "image/svg+xml",
            "ico", "image/x-icon",
            "woff2", "font/woff2");

    private final ClassLoader loader;
    private final String root;

    public StaticFiles(ClassLoader loader, String root) {
        this.loader = loader;
        this.root = root;
    }

    /** Sent with every response: scripts only from the page's own files, never inline. */
    public String csp() {
        // frame-ancestors 'none' stops other sites from framing the dashboard, and connect-src
        // 'self' limits script requests to this origin.
        return "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
                + "img-src 'self' data: https:; connect-src 'self'; frame-ancestors 'none'";
    }

    public void serve(Request req) throws IOException {
        if (!"GET".equals(req.method()) && !"HEAD".equals(req.method())) {
            req.addHeader("Allow", "GET, HEAD");
            req.error(405, "method_not_allowed");
            return;
        }
        StringBuilder name = new StringBuilder();
        // split without a limit drops trailing empty segments, and empty segments from a leading
        // or doubled slash are skipped below, so "/a//b/" gives the name "a/b".
        for (String segment : req.path().split("/")) {
            // Each segment is decoded on its own, so an encoded "%2F" reaches the check below as a
            // slash and is refused.
            String part = Router.decode(segment);
            // Nothing may lead out of the root.
            if (part == null || part.equals("..") || part.contains("/") || part.contains("\\")) {
                req.error(404, "not_found");
                return;
            }
            if (!part.isEmpty()) {
                name.append(name.isEmpty() ? "" : "/").append(part);
            }
        }
        // Only the last segment counts for the type: "/img/logo.png" gives "logo.png" and
        // image/png, while "/dashboard/x/audit" has no dot and goes to index.html.
        String file = name.substring(name.lastIndexOf("/") + 1);
        int dot = file.lastIndexOf('.');
        String type = dot < 0 ? null : TYPES.get(file.substring(dot + 1));
        // A known type whose file is not on the class path also falls through to index.html.
        if (type != null && send(req, name.toString(), type)) {
            return;
        }
        if (!send(req, "index.html", TYPES.get("html"))) {
            req.error(404, "not_found");
        }
    }

    /** Answers with the resource, or false when there is none. */
    private boolean send(Request req, String name, String type) throws IOException {
        byte[] body;
        // The root is joined to the name by plain concatenation, with no separator added. The
        // stream is closed before the response is written.
        try (InputStream in = loader.getResourceAsStream(root + name)) {
            if (in == null) {
                return false;
            }
            body = in.readAllBytes();
        }
        req.bytes(200, type, body);
        return true;
    }
}
