/*
 * Drives the /helmsman command, also typed as /hm, from players and the console, and checks the
 * text each sender gets back. Each test starts the plugin in a temporary folder with Running.start
 * and joins players with chosen permission nodes. It then types lines through typed or runs them
 * through Running.console. Both helpers poll the received messages with Running.await, so an
 * answer that arrives a little later is still caught. Login links from the command are turned into
 * dashboard sessions with Running.signIn, which shows the role the command login granted.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The /helmsman command as console and players type it: login, web, mute, unmute, warn. */
class HelmsmanCommandTest {

    /** The message a player gets for the next line they type. */
    static String typed(Running run, StandInPlayer player, String line) {
        // The message count is taken before the command runs, so only an answer that arrives after
        // it can be returned; if nothing new arrives within five seconds, await returns null.
        int before = player.received().size();
        run.server.playerCommand(player.getName(), line);
        return Running.await(() -> {
            List<String> got = player.received();
            return got.size() > before ? got.get(before) : null;
        });
    }

    /** Waits for a message containing the text. */
    static String told(StandInPlayer player, String text) {
        // Searches every message received so far, not only new ones, so a matching line from
        // before the call also counts; returns null after five seconds without a match.
        return Running.await(() -> player.received().stream().filter(m -> m.contains(text)).findFirst().orElse(null));
    }

    @Test
    void loginGivesThePlayersHighestRoleAndNoneWithoutANode(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            // Adm holds both the moderator and admin nodes, so the login has to pick the higher
            // one, admin.
            StandInPlayer adm = run.server.join("Adm", "127.0.0.1", false, "helmsman.web.moderator", "helmsman.web.admin");
            StandInPlayer alex = run.server.join("Alex", "127.0.0.1", false);
            // The first reply to /hm login carries the login link; signing in and reading
            // /api/auth/me shows the role and name the grant produced.
            String me = run.signIn(typed(run, adm, "/hm login")).get("/api/auth/me").toString();
            assertTrue(me.contains("\"role\":\"admin\"") && me.contains("\"name\":\"Adm\""), me);
            // A player with no helmsman.web node gets this refusal instead of a link.
            assertEquals("You have no dashboard access.", typed(run, alex, "/helmsman login"));
        }
    }

    @Test
    void webShowsTheAddressToAdminsAndRevokeEndsSessions(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            StandInPlayer adm = run.server.join("Adm", "127.0.0.1", false, "helmsman.web.admin");
            StandInPlayer mod = run.server.join("Mod", "127.0.0.1", false, "helmsman.web.moderator");
            // The admin's reply must contain the dashboard port; the full message list becomes the
            // failure text.
            assertTrue(typed(run, adm, "/hm web").contains(":" + run.port), adm.received().toString());
            // The plain HTTP notice is a separate message; told searches all messages, so its
            // position does not matter.
            assertNotNull(told(adm, "plain HTTP"));
            assertTrue(typed(run, mod, "/hm web").contains("Only dashboard admins"));

            Running.Session modSession = run.signIn(typed(run, mod, "/hm login"));
            // Using the session once shows it works before it is revoked.
            modSession.get("/api/auth/me");
            // The lowercase name mod still reaches Mod's session, as the confirmation and the 401
            // below show.
            typed(run, adm, "/hm web revoke mod");
            assertNotNull(told(adm, "Ended 1 dashboard session(s) of mod"), adm.received().toString());
            // After revocation the same cookie and key are refused with 401.
            assertEquals(401, modSession.send("GET", "/api/auth/me", null).statusCode());
        }
    }

    @Test
    void punishmentsGoToTheDashboardAndTheAnswerComesBack(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            StandInPlayer mod = run.server.join("Mod", "127.0.0.1", false, "helmsman.web.moderator");
            StandInPlayer alex = run.server.join("Alex", "127.0.0.1", false);

            // A mute run from the console names Console as the actor in the player's notice.
            assertEquals("Muted Alex for 30m.", run.console("helmsman mute Alex 30m spam"));
            assertNotNull(told(alex, "You have been muted by Console"));
            assertEquals("Warned Alex.", typed(run, mod, "/hm warn Alex mind your language"));
            assertNotNull(told(alex, "You have been warned by Mod: mind your language"));
            assertEquals("Unmuted Alex.", typed(run, mod, "/hm unmute Alex"));
            // A second unmute of the same player replies that the player is not muted.
            assertEquals("Alex is not muted.", typed(run, mod, "/hm unmute Alex"));

            // A player without the moderator node gets a reply that names the node required.
            assertTrue(typed(run, alex, "/hm mute Mod 1h").contains("helmsman.web.moderator"));
            // An unknown duration unit such as 99x makes the command answer with its usage line.
            assertTrue(run.console("hm mute Alex 99x spam").startsWith("Usage: /helmsman mute"));
            // Warn refuses a name this server has never seen.
            assertEquals("No player named Ghost is known on this server.", run.console("hm warn Ghost x"));

            // Subcommand completion ignores case, so MU completes to mute.
            assertEquals(List.of("mute"), run.server.complete("Mod", "/hm MU"));
            assertEquals(List.of("Alex"), run.server.complete("Mod", "/hm warn A"));
            // Duration suggestions are filtered by the typed prefix 1, which leaves 1h and 1d in
            // that order.
            assertEquals(List.of("1h", "1d"), run.server.complete("Mod", "/hm mute Alex 1"));
        }
    }
}
