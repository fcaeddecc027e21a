/*
 * Runs the real web server on a free loopback port over a fresh store in a temporary folder for
 * each test, and drives it with java.net.http requests. A fake clock passed to Web.start lets the
 * login tests move time without waiting. An extra POST /api/mod route is plugged in to test how
 * writes are guarded by the CSRF header, the session and the role.
 */
package io.github.elvato.helmsman.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.elvato.helmsman.auth.Grant;
import io.github.elvato.helmsman.auth.LoginLinks;
import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.store.Store;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebTest {

    /**
     * A fake millisecond clock, handed to Web.start as clock::get; the tests move it forward
     * instead of sleeping.
     */
    private final AtomicLong clock = new AtomicLong(1_000_000);
    private Store store;
    private Web web;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        store = Store.open(dir.resolve("web.db"), Logger.getLogger("test"));
        // Port 0 lets the system pick a free port, which is read back through web.port(). The
        // extra route requires Role.MODERATOR and answers 204 with no body.
        web = Web.start(new WebConfig("127.0.0.1", 0, null, null, List.of()), store, Logger.getLogger("test"),
                List.of((router, w) -> router.add("POST", "/api/mod", Role.MODERATOR, Request::noContent)),
                new StaticFiles(getClass().getClassLoader(), "helmsman/web/"), clock::get);
    }

    @AfterEach
    void stop() {
        web.close();
        store.close();
    }

    /** "status body", then " cookie=value" when one is set; headers alternate name and value. */
    private String post(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web.port() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
        return r.statusCode() + " " + r.body() + r.headers().firstValue("Set-Cookie").map(c -> " " + c.split(";")[0]).orElse("");
    }

    private String login(String token) throws Exception {
        return post("/api/auth/login", "{\"token\":\"" + token + "\"}", "X-Helmsman-CSRF", "1");
    }

    /** The headers of a new session with this role, and this CSRF header value. */
    private String[] session(Role role, String csrf) throws Exception {
        String answer = login(web.links().create(new Grant("uuid-" + role, "P", role)));
        // The session cookie is the last word of the login answer, and the key is cut out of the
        // JSON body by the regex.
        return new String[] {"Cookie", answer.substring(answer.lastIndexOf(' ') + 1),
            "X-Helmsman-Key", answer.replaceAll(".*\"key\":\"([^\"]+)\".*", "$1"), "X-Helmsman-CSRF", csrf};
    }

    @Test
    void writesNeedTheCsrfHeaderBeforeAnySessionThenTheRole() throws Exception {
        assertEquals("403 {\"error\":\"csrf_header_missing\"}", post("/api/mod", ""));
        // A valid owner session does not help, because the header is checked first; the value true
        // is refused where 1 passes.
        assertEquals("403 {\"error\":\"csrf_header_missing\"}", post("/api/mod", "", session(Role.OWNER, "true")));
        // With the header but no session the answer is 401, which shows the CSRF check comes
        // before sign-in.
        assertEquals("401 {\"error\":\"not_signed_in\"}", post("/api/mod", "", "X-Helmsman-CSRF", "1"));
        assertEquals("403 {\"error\":\"forbidden\"}", post("/api/mod", "", session(Role.VIEWER, "1")));
        assertEquals("204 ", post("/api/mod", "", session(Role.MODERATOR, "1")));
    }

    @Test
    void aLinkSignsInOnceWithinFiveMinutesAndTheEleventhTryInAMinuteIsRefused() throws Exception {
        Grant grant = new Grant(null, "Console", Role.OWNER);
        String late = web.links().create(grant);
        // The first link is now exactly TTL_MILLIS old, which already counts as expired; the
        // second link is fresh.
        clock.addAndGet(LoginLinks.TTL_MILLIS);
        String token = web.links().create(grant);
        String invalid = "401 {\"error\":\"invalid_link\"}";
        assertEquals(invalid, login(late));
        // Together with the late link, this makes LOGIN_TRIES_PER_MINUTE failed tries: the first
        // two at the same instant, the rest one second apart.
        for (int i = 1; i < Web.LOGIN_TRIES_PER_MINUTE; i++) {
            assertEquals(invalid, login("wrong"));
            clock.addAndGet(1000);
        }
        // The token is valid, so this refusal shows that the rate limit is applied before the link
        // is checked.
        assertEquals("429 {\"error\":\"too_many_attempts\"}", login(token));
        // A minute after the first two tries they leave the window; the link then works, once.
        clock.addAndGet(51_000);
        // The substring keeps only the status, since the body and cookie differ on every run.
        assertEquals("200", login(token).substring(0, 3));
        clock.addAndGet(1000);
        assertEquals(invalid, login(token));
    }
}
