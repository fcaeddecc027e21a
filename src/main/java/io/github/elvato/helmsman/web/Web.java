/*
 * Runs the dashboard's HTTP or HTTPS server. start builds the optional TLS context and binds the
 * port, and the constructor adds the built-in auth, connection and event routes. Each feature then
 * adds its own routes, and only after that is one catch-all context mounted and the server
 * started. Every exchange goes through handle, which resolves the client address and whether the
 * connection counts as secure, sets the security headers, and sends /api/ paths to route and all
 * other paths to the static files. route checks the method, the CSRF header and the session role
 * before calling a handler. Sessions are found from a port-named cookie plus a key header, and
 * revoke, logout and close also close the matching event streams.
 */
package io.github.elvato.helmsman.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.github.elvato.helmsman.auth.Grant;
import io.github.elvato.helmsman.auth.LoginLinks;
import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.auth.Sessions;
import io.github.elvato.helmsman.net.FailureLog;
import io.github.elvato.helmsman.store.Store;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * The dashboard server: security headers, HTTPS if configured, a single
 * catch-all context dispatched through the {@link Router}.
 */
public final class Web implements AutoCloseable {

    /**
     * Login attempts allowed per client IP; passed to RateLimit together with a 60_000 ms window.
     */
    static final int LOGIN_TRIES_PER_MINUTE = 10;

    /**
     * Any API request other than GET or HEAD must carry this header with the value "1", or route
     * answers 403 csrf_header_missing.
     */
    public static final String CSRF_HEADER = "X-Helmsman-CSRF";
    /**
     * Sessions.find checks the value of this header together with the cookie token.
     */
    public static final String KEY_HEADER = "X-Helmsman-Key";
    /* Only the event stream accepts the key as a query parameter. */
    private static final String EVENTS = "/api/events";
    /**
     * Methods exempt from the CSRF header check.
     */
    private static final Set<String> READ_ONLY = Set.of("GET", "HEAD");

    private final HttpServer server;
    private final ExecutorService executor;
    private final boolean https;
    /**
     * The same router is handed to every WebFeature, and all routes are added before start mounts
     * the context.
     */
    private final Router router = new Router();
    private final StaticFiles statics;
    private final Proxies proxies;
    private final LoginLinks links;
    private final Sessions sessions;
    private final EventStream events;
    private final RateLimit loginTries;
    private final FailureLog failures;
    /**
     * The name includes the port so that servers on different ports of one host keep separate
     * cookies, since cookies are not scoped by port.
     */
    private final String cookieName;

    /** Opens the port and starts serving; {@link WebFeature web features} register first. */
    public static Web start(WebConfig config, Store store, Logger log, List<WebFeature> features)
            throws IOException, GeneralSecurityException {
        // The public entry serves bundled resources under helmsman/web/ and uses wall-clock time;
        // the overload below takes both as parameters.
        return start(config, store, log, features,
                new StaticFiles(Web.class.getClassLoader(), "helmsman/web/"), System::currentTimeMillis);
    }

    static Web start(WebConfig config, Store store, Logger log, List<WebFeature> features,
            StaticFiles statics, LongSupplier clock) throws IOException, GeneralSecurityException {
        Proxies proxies = new Proxies(config.trustedProxies());
        // TLS is on only when both the cert and key paths are set, and the context is built before
        // binding, so a bad PEM file fails before any port is opened.
        SSLContext tls = config.https()
                ? Pem.context(config.tlsCert(), config.tlsKey())
                : null;
        InetSocketAddress address = new InetSocketAddress(config.bind(), config.port());
        HttpServer server;
        try {
            // A backlog of 0 lets the system choose its default.
            server = tls != null ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
        } catch (BindException e) {
            // The exception is rethrown as a BindException that adds the address and port, so
            // callers that catch BindException still catch it.
            throw new BindException("cannot listen on " + config.bind() + ":" + config.port()
                    + " (in use, or not allowed): " + e.getMessage());
        }
        if (tls != null) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        }
        // Features register after the built-in routes and before the context exists, so no request
        // can see a partly filled route table.
        Web web = new Web(server, tls != null, statics, proxies, store, log, clock);
        for (WebFeature feature : features) {
            feature.register(web.router, web);
        }
        server.createContext("/", web::handle);
        server.setExecutor(web.executor);
        server.start();
        return web;
    }

    private Web(HttpServer server, boolean https, StaticFiles statics, Proxies proxies,
                Store store, Logger log, LongSupplier clock) {
        this.server = server;
        // serverThreads picks virtual threads on Java 24 and later, and the name counter starting
        // at 0 numbers the web threads.
        int javaVersion = Runtime.version().feature();
        this.executor = Executors.newThreadPerTaskExecutor(
                serverThreads(javaVersion).name("Helmsman web ", 0).factory());
        this.https = https;
        this.statics = statics;
        this.proxies = proxies;
        this.links = new LoginLinks(clock);
        this.sessions = new Sessions(store, clock);
        this.events = new EventStream(clock, serverThreads(javaVersion).name("Helmsman events").factory());
        this.loginTries = new RateLimit(LOGIN_TRIES_PER_MINUTE, 60_000, clock);
        this.failures = new FailureLog(log, clock);
        this.cookieName = "helmsman_session_" + server.getAddress().getPort();

        // Routes with a null minimum role skip the session check, but login is a POST and
        // therefore still needs the CSRF header.
        router.add("POST", "/api/auth/login", null, this::login);
        router.add("GET", "/api/connection", null, req -> {
            JsonObject c = new JsonObject();
            c.addProperty("same_machine", req.fromThisMachine());
            req.json(200, c);
        });
        // A VIEWER minimum admits any role for which atLeast(VIEWER) holds.
        router.add("GET", "/api/auth/me", Role.VIEWER, req -> req.json(200, me(req.session())));
        router.add("POST", "/api/auth/logout", Role.VIEWER, this::logout);
        router.add("GET", EVENTS, Role.VIEWER, events::open);
    }

    public LoginLinks links() {
        return links;
    }

    public EventStream events() {
        return events;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public boolean https() {
        return https;
    }

    /** Ends a member's dashboard sign-ins and closes their open event streams; returns how many sessions ended. */
    public int revoke(String memberId) {
        // The count comes only from Sessions, while streams are matched by member id, so every
        // open stream of that member is closed.
        int ended = sessions.revoke(memberId);
        events.closeWhere(session -> session.memberId().equals(memberId));
        return ended;
    }

    public int revokeNamed(String name) {
        try {
            // Each member with that name is revoked in turn and the counts are summed; for
            // example, members with 1 and 2 sessions give 3.
            return sessions.membersNamed(name).stream().mapToInt(this::revoke).sum();
        } catch (SQLException e) {
            failures.warn("revoke", "Could not look up dashboard sign-ins", e);
            // A failed lookup is logged, then surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        // Streams are closed first, then server.stop(1) waits up to one second for open exchanges,
        // and after that the executor stops taking tasks.
        events.closeAll();
        server.stop(1);
        executor.shutdown();
    }

    // ── request path ──

    private void handle(HttpExchange exchange) {
        InetAddress peer = exchange.getRemoteAddress().getAddress();
        Headers inbound = exchange.getRequestHeaders();
        List<String> forwarded = inbound.get("X-Forwarded-For");
        // Repeated X-Forwarded-For header lines are joined with commas into one list before
        // Proxies decides whether the peer may set the client IP.
        String clientIp = proxies.clientIp(peer, forwarded == null ? null : String.join(",", forwarded));
        // The request counts as secure when this server runs HTTPS itself or a proxy that Proxies
        // accepts reports https; this controls the Secure cookie flag.
        boolean secure = https || proxies.forwardedHttps(peer, inbound.getFirst("X-Forwarded-Proto"));
        Request req = new Request(exchange, clientIp, secure);

        Headers headers = exchange.getResponseHeaders();
        headers.set("X-Content-Type-Options", "nosniff");
        headers.set("Referrer-Policy", "no-referrer");
        headers.set("X-Frame-Options", "DENY");
        headers.set("Content-Security-Policy", statics.csp());
        try {
            if (req.path().startsWith("/api/")) {
                // API responses are never cached, unlike the static files.
                headers.set("Cache-Control", "no-store");
                route(req);
            } else {
                statics.serve(req);
            }
            // A handler that returns without sending anything is treated as a failure and answered
            // with 500.
            if (!req.answered()) {
                throw new IllegalStateException("no answer for " + req.method() + " " + req.path());
            }
        } catch (Exception e) {
            // A plain HttpError is an expected answer and is not logged; any other exception, or
            // any failure after the stream broke, is logged.
            if (!(e instanceof HttpError) || req.streamFailed()) {
                failures.warn("web request", "Helmsman dashboard request failed: " + req.method() + " "
                        + req.path(), e);
            }
            // Once the response stream has failed, no error body can be written, so the exception
            // is passed on to the HTTP server.
            if (req.streamFailed()) {
                throw new IllegalStateException("stream failed", e);
            }
            // An HttpError keeps its own status and code, and every other exception becomes 500
            // internal_error.
            if (e instanceof HttpError err) {
                answerError(req, err.status, err.code);
            } else {
                answerError(req, 500, "internal_error");
            }
        }
    }

    private void route(Request req) throws Exception {
        // The lookup tells a path known only under another method (405) apart from an unknown path
        // (404).
        Router.Lookup found = router.find(req.method(), req.path());
        if (found.route() == null) {
            throw found.wrongMethod() ? new HttpError(405, "method_not_allowed")
                                      : new HttpError(404, "not_found");
        }
        // The CSRF check runs before the session check, so a POST without the header gets 403 even
        // when the caller is not signed in.
        if (!READ_ONLY.contains(req.method()) && !"1".equals(req.header(CSRF_HEADER))) {
            throw new HttpError(403, "csrf_header_missing");
        }
        req.params = found.params();

        Role min = found.route().minRole();
        if (min != null) {
            // A missing, empty or unmatched cookie gives null and so 401, while a signed-in role
            // below the minimum gives 403.
            Sessions.Session session = session(req);
            if (session == null) {
                throw new HttpError(401, "not_signed_in");
            }
            if (!session.role().atLeast(min)) {
                throw new HttpError(403, "forbidden");
            }
            req.session = session;
        }
        found.route().handler().handle(req);
    }

    private Sessions.Session session(Request req) throws Exception {
        String token = req.cookie(cookieName);
        if (token == null || token.isEmpty()) {
            return null;
        }
        String key = req.header(KEY_HEADER);
        // Only on the event stream path, and only when the header is absent, is the key also read
        // from the key query parameter.
        if (key == null && EVENTS.equals(req.path())) {
            key = req.query("key");
        }
        Optional<Sessions.Session> found = sessions.find(token, key);
        if (found.isEmpty()) {
            return null;
        }
        Sessions.Session touched = sessions.touch(found.get());
        // touch returns a different object when it refreshed the session, and then the cookie is
        // sent again with a new 30-day Max-Age (30 × 86,400 = 2,592,000 seconds).
        if (touched != found.get()) {
            req.addHeader("Set-Cookie", cookie(token, 30L * 86_400, req.secure()));
        }
        return touched;
    }

    // ── auth ──

    private void login(Request req) throws IOException {
        // The limit is keyed on the resolved client IP and checked before the body is read.
        if (!loginTries.allow(req.clientIp())) {
            throw new HttpError(429, "too_many_attempts");
        }
        JsonElement token = req.json().get("token");
        // A missing token, or a token that is an array or object, gives 400, while a JSON number
        // passes and is read in its string form.
        if (token == null || !token.isJsonPrimitive()) {
            throw new HttpError(400, "token_missing");
        }
        // An unknown or unusable link token gives 401 invalid_link.
        Grant grant = links.consume(token.getAsString()).orElseThrow(() -> new HttpError(401, "invalid_link"));
        Sessions.SignIn signIn = sessions.create(grant);
        req.addHeader("Set-Cookie", cookie(signIn.cookie(), 30L * 86_400, req.secure()));
        JsonObject me = new JsonObject();
        me.addProperty("uuid", grant.playerUuid());
        me.addProperty("name", grant.playerName());
        me.addProperty("role", grant.role().wire());
        // The key goes in the body, not the cookie, and later requests must send it back in
        // X-Helmsman-Key (or the key query parameter for events), because the session lookup needs
        // both.
        me.addProperty("key", signIn.key());
        req.json(200, me);
    }

    private void logout(Request req) throws IOException {
        Sessions.Session session = req.session();
        sessions.delete(session);
        // Only streams of this one session are closed, and other sessions of the same member stay
        // open.
        events.closeWhere(other -> other.id().equals(session.id()));
        // An empty value with Max-Age=0 makes the browser drop the cookie; the path and flags
        // match those set at sign-in.
        req.addHeader("Set-Cookie", cookie("", 0, req.secure()));
        req.noContent();
    }

    private static JsonObject me(Sessions.Session session) {
        JsonObject me = new JsonObject();
        me.addProperty("uuid", session.playerUuid());
        me.addProperty("name", session.playerName());
        me.addProperty("role", session.role().wire());
        return me;
    }

    /**
     * HttpOnly hides the cookie from page scripts, SameSite=Strict keeps it off cross-site
     * requests, and Secure is added only for secure requests.
     */
    private String cookie(String value, long maxAgeSeconds, boolean secure) {
        return cookieName + "=" + value + "; Path=/; Max-Age=" + maxAgeSeconds
                + "; HttpOnly; SameSite=Strict" + (secure ? "; Secure" : "");
    }

    private static void answerError(Request req, int status, String code) {
        try {
            // Once a response has started, no error status can follow, so the exchange is only
            // closed; an IOException while writing the error also closes it.
            if (req.answered()) {
                req.exchange().close();
            } else {
                req.error(status, code);
            }
        } catch (IOException e) {
            req.exchange().close();
        }
    }

    static Thread.Builder serverThreads(int javaFeature) {
        // Before Java 24 the threads are platform daemon threads, so they do not keep the JVM
        // running.
        return javaFeature >= 24
                ? Thread.ofVirtual()
                : Thread.ofPlatform().daemon();
    }

}
