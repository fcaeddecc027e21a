package io.github.elvato.helmsman.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import io.github.elvato.helmsman.auth.Sessions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** One HTTP exchange as the handlers see it: what was asked, and the ways to answer. */
public final class Request {

    /** Writes a streamed response body. */
    @FunctionalInterface
    public interface Body {
        void write(OutputStream out) throws Exception;
    }

    private final HttpExchange exchange;
    private final String clientIp;
    private final boolean secure;
    /** Set by {@link Web}: the decoded {@code {name}} values of the matched route. */
    Map<String, String> params = Map.of();
    /** Set by {@link Web} on routes that need a sign-in. */
    Sessions.Session session;
    private JsonObject json;
    private boolean streamFailed;

    public Request(HttpExchange exchange, String clientIp, boolean secure) {
        this.exchange = exchange;
        this.clientIp = clientIp;
        this.secure = secure;
    }

    // ── reading ──

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The raw (still percent-encoded) path. */
    public String path() {
        String path = exchange.getRequestURI().getRawPath();
        return path == null ? "" : path;
    }

    /** The first value of a query parameter, decoded; null when absent. */
    public String query(String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (name.equals(decode(eq < 0 ? pair : pair.substring(0, eq)))) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "bad_request");
        }
    }

    /** A decoded path parameter of the matched route, or null. */
    public String param(String name) {
        return params.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The value of a cookie, as sent; null when absent. */
    public String cookie(String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                    return pair.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    /** The body as a JSON object; anything else is a 400. */
    public JsonObject json() throws IOException {
        if (json == null) {
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonElement body;
            try {
                body = JsonParser.parseString(text);
            } catch (JsonParseException e) {
                throw new HttpError(400, "invalid_json");
            }
            if (!body.isJsonObject()) {
                throw new HttpError(400, "invalid_json");
            }
            json = body.getAsJsonObject();
        }
        return json;
    }

    public String clientIp() {
        return clientIp;
    }

    public boolean secure() {
        return secure;
    }

    public Sessions.Session session() {
        return session;
    }

    /** The client is on this machine (a loopback address). */
    public boolean fromThisMachine() {
        InetAddress address = Proxies.literal(clientIp);
        return address != null && address.isLoopbackAddress();
    }

    // ── answering ──

    public void json(int status, JsonElement body) throws IOException {
        bytes(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The error answer: {@code {"error": code}}. */
    public void error(int status, String code) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        json(status, body);
    }

    public void noContent() throws IOException {
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    /** A whole body; a HEAD request gets the headers alone. */
    public void bytes(int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(method())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (IOException e) {
            streamFailed = true;
            throw e;
        }
    }

    /**
     * A body of unknown length, written as it is produced. A failure after the status line has
     * gone out marks the stream failed and leaves it unterminated, so the client sees a broken
     * transfer rather than a short but complete one.
     */
    public void stream(int status, String contentType, Body body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, 0);
        try {
            OutputStream out = exchange.getResponseBody();
            body.write(out);
            out.close();
        } catch (Exception e) {
            streamFailed = true;
            throw e;
        }
    }

    /** Appends a response header, so a name may repeat (several Set-Cookie). */
    public void addHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    /** The status line has been sent. */
    public boolean answered() {
        return exchange.getResponseCode() != -1;
    }

    public boolean streamFailed() {
        return streamFailed;
    }

    public HttpExchange exchange() {
        return exchange;
    }
}
