/*
 * Checks that mutes and warnings sent from the dashboard or the console reach the player, and that
 * the server then blocks a muted player's chat and listed commands. Through is registered at
 * MONITOR priority, so it runs after the plugin's handlers and records only events that none of
 * them cancelled. Comparing its lines with what was typed shows exactly what the mute stopped.
 * Notices to the player are checked with HelmsmanCommandTest.told and Running.await.
 */
package io.github.elvato.helmsman;

import static io.github.elvato.helmsman.HelmsmanCommandTest.told;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** Mutes and warnings from the dashboard, and their enforcement in the server. */
class PunishmentsTest {

    /** What got through: chat lines and command lines that no listener cancelled. */
    public static final class Through implements Listener {
        /**
         * A copy-on-write list, because chat events are async and may be added while the test
         * thread reads the list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        @EventHandler(priority = EventPriority.MONITOR)
        public void onChat(AsyncChatEvent event) {
            // Chat is recorded as the word chat, without its text; only whether it got through is
            // checked.
            if (!event.isCancelled()) lines.add("chat");
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onCommand(PlayerCommandPreprocessEvent event) {
            // getMessage keeps the leading slash, so entries match the lines as typed.
            if (!event.isCancelled()) lines.add(event.getMessage());
        }
    }

    @Test
    void dashboardMutesAreEnforcedAndWarningsReachThePlayer(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            StandInPlayer alex = run.server.join("Alex", "127.0.0.1", false);
            Running.Session owner = run.owner();
            String server = owner.get("/api/servers").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
            String player = "/api/servers/" + server + "/players/" + alex.getUniqueId();

            // The owner's session acts as Console. The notice reads 1h 29m for 90 minutes because
            // the remaining time, a moment under 90 minutes when the text is built, is cut to
            // whole minutes.
            owner.json(204, "POST", player + "/mute", "{\"duration_minutes\":90,\"reason\":\"caps\"}");
            assertNotNull(told(alex, "You have been muted by Console for 1h 29m. Reason: caps"));
            owner.json(204, "POST", player + "/warn", "{\"reason\":\"be nice\"}");
            assertNotNull(told(alex, "You have been warned by Console: be nice"));
            // An empty reason is refused with 422.
            owner.json(422, "POST", player + "/warn", "{\"reason\":\"\"}");

            // Only the first message after the chat counts: instead of the chat going out, Alex
            // gets the time left and the reason.
            int before = alex.received().size();
            run.server.chat("Alex", "HELLO");
            assertEquals("You are muted (1h 29m left). Reason: caps",
                    Running.await(() -> alex.received().size() > before ? alex.received().get(before) : null));

            owner.json(204, "POST", player + "/unmute", "{}");
            assertNotNull(told(alex, "Your mute has ended."));
            // Unmuting a player who is not muted answers 409.
            owner.json(409, "POST", player + "/unmute", "{}");
        }
    }

    @Test
    void aMutedPlayersChatAndListedCommandsAreBlocked(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Through through = new Through();
            // A listener needs an owning plugin; the first loaded plugin is used.
            run.server.getPluginManager().registerEvents(through, Bukkit.getPluginManager().getPlugins()[0]);
            StandInPlayer alex = run.server.join("Alex", "127.0.0.1", false);
            // perm gives a mute with no end, announced as until unmuted.
            run.console("hm mute Alex perm");
            assertNotNull(told(alex, "You have been muted by Console until unmuted."));

            run.server.chat("Alex", "hello");
            // Both /msg and the namespaced /minecraft:tell are blocked, while /list is not a
            // listed command and passes.
            run.server.playerCommand("Alex", "/msg Mod hi");
            run.server.playerCommand("Alex", "/minecraft:tell Mod hi");
            run.server.playerCommand("Alex", "/list");
            // Exact equality also proves that the chat line was cancelled.
            assertEquals(List.of("/list"), through.lines);
            // Three refusals are expected: one for the chat and one for each of the two blocked
            // commands.
            assertNotNull(Running.await(() -> alex.received().stream()
                    .filter(m -> m.startsWith("You are muted (until unmuted)")).count() == 3 ? true : null));

            run.console("hm unmute Alex");
            assertNotNull(told(alex, "Your mute has ended."));
            run.server.chat("Alex", "free");
            // After the unmute, chat reaches the MONITOR listener again.
            assertTrue(through.lines.contains("chat"));
        }
    }
}
