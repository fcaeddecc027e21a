/*
 * Test harness that writes a config.yml pointing the dashboard at a free loopback port, starts a
 * StandInServer and enables the plugin in the given folder. Tests then act as players and as the
 * console through server. They act as dashboard users through Session, whose send adds the cookie,
 * the X-Helmsman-Key header and the X-Helmsman-CSRF header to each request. signIn turns a login
 * message into a Session, and owner does this for the console's login. close stops the server;
 * tests open Running with try-with-resources, so each test gets its own server.
 */
package io.github.elvato.helmsman;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** The plugin as the stand-in server enables it, in a data folder of the test's, with its dashboard on loopback. */
public final class Running implements AutoCloseable {

    /**
     * Public so tests can join players, run commands and reach the ban list, scheduler and plugin
     * manager.
     */
    public final StandInServer server;
    public final int port;
    /**
     * A single client, shared by signIn and every Session.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    private Running(StandInServer server, int port) {
        this.server = server;
        this.port = port;
    }

    /** Starts the server and enables the plugin with a free loopback port and the given extra config lines. */
    public static Running start(Path folder, String... config) throws IOException {
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed again before the
        // plugin starts, so the plugin can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Files.createDirectories(folder);
        // Extra lines go after the web block, one per line, so callers pass whole YAML lines with
        // their own indentation.
        Files.writeString(folder.resolve("config.yml"),
                "web:\n  bind: 127.0.0.1\n  port: " + port + "\n" + String.join("\n", config) + "\n");
        StandInServer server = StandInServer.start();
        // Enabling from the test class loader lets the plugin's classes on the test classpath be
        // loaded.
        server.enable(Running.class.getClassLoader(), folder.toFile());
        return new Running(server, port);
    }

    /** Waits up to five seconds for a value that is not null. */
    public static <T> T await(Supplier<T> probe) {
        long end = System.currentTimeMillis() + 5000;
        T value;
        // Polls every 20 ms until the probe is non-null or five seconds have passed; on timeout it
        // returns the last result, null, and leaves the failure to the caller's assertion.
        while ((value = probe.get()) == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }

    /** Runs a console line and returns the first message the console gets for it. */
    public String console(String line) {
        // Messages are counted first so that an earlier message is never taken for the answer.
        int before = server.getConsoleSender().received().size();
        server.console(line);
        return await(() -> {
            List<String> got = server.getConsoleSender().received();
            return got.size() > before ? got.get(before) : null;
        });
    }

    /** Signs in through the link of the given login message (console or player). */
    public Session signIn(String loginMessage) throws Exception {
        // The token is the fragment after /login#, made of letters, digits, underscore and hyphen.
        Matcher token = Pattern.compile("/login#([A-Za-z0-9_-]+)").matcher(loginMessage);
        if (!token.find()) {
            throw new IllegalStateException("no link in: " + loginMessage);
        }
        // The CSRF header is required even on the login request.
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(url("/api/auth/login")))
                .header("X-Helmsman-CSRF", "1")
                .POST(HttpRequest.BodyPublishers.ofString("{\"token\":\"" + token.group(1) + "\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        if (answer.statusCode() != 200) {
            throw new IllegalStateException("sign-in answered " + answer.statusCode() + " " + answer.body());
        }
        // Only the name=value part of the first Set-Cookie is kept, because the attributes after
        // the first semicolon are not sent back in a Cookie header.
        String cookie = answer.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // The answer also holds a key, which every Session request sends as X-Helmsman-Key
        // alongside the cookie.
        String key = JsonParser.parseString(answer.body()).getAsJsonObject().get("key").getAsString();
        return new Session(cookie, key);
    }

    /** The owner's session, through the console's helmsman login. */
    public Session owner() throws Exception {
        // The console's login message carries the owner's link.
        return signIn(console("helmsman login"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    @Override
    public void close() {
        server.stop();
    }

    /** A signed-in dashboard session. */
    public final class Session {
        /**
         * The name=value cookie and the key from sign-in, sent with every request of this session.
         */
        final String cookie;
        final String key;

        Session(String cookie, String key) {
            this.cookie = cookie;
            this.key = key;
        }

        /** Sends a request with the session and the CSRF header; the body is JSON or null. */
        public HttpResponse<byte[]> send(String method, String path, String json) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                    .header("Cookie", cookie)
                    .header("X-Helmsman-Key", key)
                    .header("X-Helmsman-CSRF", "1")
                    .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(json));
            // Bodies are read as bytes so that zip exports arrive intact; json decodes them as
            // UTF-8.
            return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        /** Sends a request and parses the JSON answer, failing on any status but the expected one. */
        public JsonElement json(int status, String method, String path, String json) throws Exception {
            HttpResponse<byte[]> answer = send(method, path, json);
            String body = new String(answer.body(), java.nio.charset.StandardCharsets.UTF_8);
            if (answer.statusCode() != status) {
                throw new AssertionError(method + " " + path + " answered " + answer.statusCode() + " " + body);
            }
            // An empty body, as a 204 has, gives null instead of a parse error.
            return body.isEmpty() ? null : JsonParser.parseString(body);
        }

        /**
         * A GET that must answer 200.
         */
        public JsonElement get(String path) throws Exception {
            return json(200, "GET", path, null);
        }
    }
}
