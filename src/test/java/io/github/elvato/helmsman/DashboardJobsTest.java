/*
 * Drives the dashboard the way its users do: sign-in links, the live event stream, metrics and lag
 * spikes, audit paging, and the static pages. events opens a session's server-sent stream and
 * keeps appending parsed envelopes on a virtual thread. data and awaitEvent then find the n-th
 * event of a type in that growing list. playerSession gives an in-game player with a permission
 * node a signed-in session through the login link the plugin sends them. One test writes metric
 * rows straight into the database before the server starts, and another reads the database after
 * the server is done.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.elvato.helmsman.store.Store;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Sign-in, live events, overview, metrics and lag, and the static pages, as their users run them. */
class DashboardJobsTest {

    /**
     * One shared client, used for the event streams and the static pages.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Test
    void eventsGreetThenFollowPlayersHidingTheVanishedFromViewers(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session mod = playerSession(run, "Alex", "helmsman.web.moderator");
            Running.Session viewer = playerSession(run, "Bob", "helmsman.web.viewer");
            List<JsonObject> staff = events(run, mod);
            // Waiting for a second metrics event shows that the stream keeps sending after its
            // greeting.
            awaitEvent(staff, "metrics", 2);
            List<JsonObject> viewers = events(run, viewer);
            // A new viewer is first greeted with the status, then the player snapshot, then
            // metrics, in that order.
            assertEquals(List.of("server.status", "players.snapshot", "metrics"), Running.await(() -> viewers.size() < 3
                    ? null : viewers.subList(0, 3).stream().map(e -> e.get("type").getAsString()).toList()));

            String alex = run.server.player("Alex").getUniqueId().toString();
            run.server.vanish("Alex", true);
            // Staff are told the player vanished, while viewers see the player as having quit.
            assertEquals(alex, awaitEvent(staff, "player.vanish", 1).get("uuid").getAsString());
            assertEquals(alex, awaitEvent(viewers, "player.quit", 1).get("uuid").getAsString());

            StandInPlayer carol = run.server.join("Carol", "127.0.0.1", false);
            awaitEvent(viewers, "player.join", 1);
            mod.json(200, "POST", "/api/servers/" + serverId(mod) + "/commands",
                    "{\"action\":\"kick\",\"target_uuid\":\"" + carol.getUniqueId() + "\",\"reason\":\"test\"}");
            // The kick's result and its audit entry are pushed to viewers as well as to the
            // moderator who asked.
            assertEquals("succeeded", awaitEvent(viewers, "command.result", 1).get("outcome").getAsString());
            awaitEvent(viewers, "audit.new", 1);
        }
    }

    @Test
    void overviewListsTheServerItsMetricsLagSpikesAndAuditPages(@TempDir Path dir) throws Exception {
        // The current time rounded down to a 5-minute boundary, minus two buckets, so the rows at
        // +0 and +60 s fall in one bucket and the row at -7,200,000 ms is two hours back, outside
        // hours=1.
        long minute = (System.currentTimeMillis() / 300_000 - 2) * 300_000;
        try (Store store = Store.open(dir.resolve("helmsman.db"), Logger.getLogger("test"))) {
            // Two minutes of one 5-minute bucket, and one older than the hour asked for.
            store.write(c -> {
                try (var s = c.prepareStatement("INSERT INTO metric_minutes VALUES (?, 2, 40, 19, 0, 8, 1, 2, 3),"
                        + " (?, 2, 30, 10, 0, 25, 1, 2, 1), (?, 1, 1, 1, 0, 99, 1, 2, 9)")) {
                    for (int i = 0; i < 3; i++) {
                        s.setLong(i + 1, minute + new long[] {0, 60_000, -7_200_000}[i]);
                    }
                    return s.executeUpdate();
                }
            }).join();
        }
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            String base = "/api/servers/" + serverId(owner);
            JsonObject point = owner.get(base + "/metrics?hours=1&bucket=5").getAsJsonArray().get(0).getAsJsonObject();
            // The four values are built from the two rows in the bucket only; the row two hours
            // back must not change any of them.
            assertEquals(List.of(17.5, 10.0, 25.0, 3.0), Stream.of("tps_avg", "tps_min", "mspt_max", "players_max")
                    .map(k -> point.get(k).getAsDouble()).toList());
            // A bucket size of 7 is refused, while 5 is accepted above.
            owner.json(422, "GET", base + "/metrics?bucket=7", null);
            // An unknown server id gives 404 rather than an empty series.
            owner.json(404, "GET", "/api/servers/00000000-0000-0000-0000-000000000000/metrics", null);
            assertEquals(0, owner.get(base + "/lag-spikes").getAsJsonArray().size());

            run.server.join("Bob", "127.0.0.1", false);
            run.console("helmsman warn Bob language");
            run.console("helmsman mute Bob 30m spam");
            // One item per page, newest first, so the mute comes before the warn.
            String page = base + "/audit-logs?limit=1&category=commands&actor=console";
            JsonObject first = owner.get(page).getAsJsonObject();
            assertEquals("punish.mute", first.getAsJsonArray("items").get(0).getAsJsonObject().get("action").getAsString());
            JsonObject second = owner.get(page + "&before=" + first.get("next_before").getAsLong()).getAsJsonObject();
            assertEquals("punish.warn", second.getAsJsonArray("items").get(0).getAsJsonObject().get("action").getAsString());
            assertTrue(second.get("next_before").isJsonNull());
            owner.json(422, "GET", base + "/audit-logs?actor=nobody", null);
        }
    }

    @Test
    void slowTicksBecomeALagSpikeWithProfileAndSamplesFillMinutes(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            String base = "/api/servers/" + serverId(owner);
            // The current features object is read, changed and sent back whole, so the other flags
            // keep their values.
            JsonObject features = owner.get(base + "/settings").getAsJsonObject().getAsJsonObject("features");
            features.addProperty("lag_profiler", true);
            owner.json(200, "PUT", base + "/settings", features.toString());
            run.server.join("Alex", "127.0.0.1", false);
            List<JsonObject> events = events(run, owner);
            run.server.slowTicks(1000, 6);
            JsonObject spike = null;
            // Each await may give up before a spike arrives, so it is tried up to five times
            // before the test fails.
            for (int i = 0; i < 5 && spike == null; i++) {
                spike = Running.await(() -> data(events, "lag.spike", 1));
            }
            assertNotNull(spike, "no lag.spike");
            // A recorded spike carries its peak, its details, and a profile with at least one
            // sample.
            assertTrue(spike.get("peak_mspt").getAsDouble() > 50 && spike.has("details"));
            assertTrue(spike.getAsJsonObject("profile").get("samples").getAsInt() > 0);
            JsonObject row = owner.get(base + "/lag-spikes").getAsJsonArray().get(0).getAsJsonObject();
            // The stored spike has the same id as the live event.
            assertEquals(spike.get("id"), row.get("id"));
            assertTrue(row.has("profile"));
        }
        // The database is read directly after the run's block has ended.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("helmsman.db"));
             ResultSet r = c.createStatement().executeQuery("SELECT sum(samples), max(players_max) FROM metric_minutes")) {
            assertTrue(r.getInt(1) >= 5, "samples: " + r.getInt(1));
            // Alex was the only player online, so the largest player count in any minute is 1.
            assertEquals(1, r.getInt(2));
        }
    }

    @Test
    void signInThroughTheLinkedPagesThenMeConnectionAndLogout(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            String link = run.console("helmsman login");
            Running.Session owner = run.signIn(link);
            // Using the same link a second time must fail, so a link signs in once only.
            assertThrows(IllegalStateException.class, () -> run.signIn(link));
            assertEquals("owner", owner.get("/api/auth/me").getAsJsonObject().get("role").getAsString());
            // The test client and the server run on one machine, so same_machine is true.
            assertTrue(owner.get("/api/connection").getAsJsonObject().get("same_machine").getAsBoolean());
            String id = serverId(owner);
            for (String page : List.of("/login", "/dashboard/" + id + "/audit", "/dashboard/" + id + "/lag-spikes",
                    "/dashboard/" + id + "/players/00000000-0000-0000-0000-000000000001", "/app.js", "/logo-256.png")) {
                HttpResponse<String> answer = HTTP.send(HttpRequest.newBuilder(URI.create(run.url(page))).build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
                assertEquals(200, answer.statusCode(), page);
                // Page routes must return index.html with its script tag, app.js must be the
                // dashboard script, and the PNG must start with its file signature.
                assertTrue(answer.body().contains(page.endsWith(".js") ? "/api/auth/login"
                        : page.endsWith(".png") ? "\u0089PNG" : "<script src=\"/app.js\">"), page);
            }
            owner.json(204, "POST", "/api/auth/logout", null);
            // After logout the same cookie is refused.
            owner.json(401, "GET", "/api/auth/me", null);
        }
    }

    private static String serverId(Running.Session session) throws Exception {
        return session.get("/api/servers").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
    }

    /**
     * The player joins with the given permission node, runs "hm login", and the first chat line
     * containing "/login#" is taken as the sign-in link.
     */
    private static Running.Session playerSession(Running run, String name, String node) throws Exception {
        StandInPlayer player = run.server.join(name, "127.0.0.1", false, node);
        run.server.playerCommand(name, "hm login");
        return run.signIn(Running.await(() -> player.received().stream().filter(m -> m.contains("/login#")).findFirst().orElse(null)));
    }

    /** The session's event stream; the envelopes are collected as they arrive. */
    private static List<JsonObject> events(Running run, Running.Session s) throws Exception {
        // A copy-on-write list lets the test thread read it while the stream thread appends.
        List<JsonObject> got = new CopyOnWriteArrayList<>();
        // The stream needs both the session cookie and the session key as a query parameter.
        HttpResponse<Stream<String>> answer = HTTP.send(HttpRequest.newBuilder(URI.create(run.url("/api/events?key=" + s.key)))
                .header("Cookie", s.cookie).build(), HttpResponse.BodyHandlers.ofLines());
        assertEquals(200, answer.statusCode());
        // Only lines starting with "data: " carry an envelope; substring(6) drops that prefix
        // before parsing.
        Thread.ofVirtual().start(() -> answer.body().filter(l -> l.startsWith("data: "))
                .forEach(l -> got.add(JsonParser.parseString(l.substring(6)).getAsJsonObject())));
        return got;
    }

    /** The data of the n-th event of a type, or null. */
    private static JsonObject data(List<JsonObject> events, String type, int n) {
        // n counts from 1, and skip(n - 1) passes over the earlier events of that type; the result
        // is the envelope's data object, not the envelope.
        return events.stream().filter(e -> e.get("type").getAsString().equals(type)).skip(n - 1)
                .findFirst().map(e -> e.getAsJsonObject("data")).orElse(null);
    }

    private static JsonObject awaitEvent(List<JsonObject> events, String type, int n) {
        JsonObject found = Running.await(() -> data(events, type, n));
        assertNotNull(found, "no " + type);
        return found;
    }
}
