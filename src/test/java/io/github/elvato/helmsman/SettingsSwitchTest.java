/*
 * Verifies that feature switches saved through PUT /api/servers/{id}/settings take effect in the
 * running server: chat logging, mute enforcement and command logging. The test alternates PUTs
 * with nextTick, so each saved switch is in force before the next chat or command. Results are
 * checked by reading the plugin's SQLite tables through query and count.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class SettingsSwitchTest {

    @Test
    void savedSwitchesTakeEffectInTheServer(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            String settings = "/api/servers/" + serverId(owner) + "/settings";
            Plugin plugin = run.server.getPluginManager().getPlugins()[0];
            // Registers time as a command that does nothing, so /time set can run without changing
            // the server.
            run.server.registerCommand(plugin, "time", List.of(), (source, args) -> { });
            StandInPlayer alex = run.server.join("Alex", "127.0.0.1", false);
            run.server.join("Mod", "127.0.0.1", true);

            JsonObject f = owner.get(settings).getAsJsonObject().getAsJsonObject("features");
            // Defaults: chat_log is off, while mutes and command_log are on.
            assertFalse(f.get("chat_log").getAsBoolean());
            assertTrue(f.get("mutes").getAsBoolean() && f.get("command_log").getAsBoolean());

            run.console("helmsman mute Alex 30m spam");
            // Alex is muted while mutes is on; the mute itself stays when the switch is later
            // turned off.
            assertNotNull(Running.await(() -> alex.received().stream().anyMatch(m -> m.contains("muted by")) ? 1 : null));
            run.server.playerCommand("Mod", "/time set day");
            // With command_log on, Mod's /time is audited exactly once.
            assertNotNull(Running.await(() -> count(dir, "audit_logs WHERE action = 'ingame.command'") == 1 ? 1 : null));

            // Only chat_log is sent; mutes stays on, as the cancelled flag of held shows.
            owner.json(200, "PUT", settings, "{\"chat_log\":true}");
            // Waits until the switch is in effect before Alex chats.
            nextTick(run, plugin);
            // held is logged with cancelled 1, because mutes is still on and Alex is muted.
            run.server.chat("Alex", "held");
            // Turning mutes off stops enforcement without unmuting, so free below is logged with
            // cancelled 0.
            JsonObject off = owner.json(200, "PUT", settings, "{\"chat_log\":true,\"mutes\":false,\"command_log\":false}")
                    .getAsJsonObject().getAsJsonObject("features");
            assertFalse(off.get("mutes").getAsBoolean());
            nextTick(run, plugin);
            // With command_log off this /time is not audited, so the count stays at 1.
            run.server.playerCommand("Mod", "/time set night");
            nextTick(run, plugin);
            run.server.chat("Alex", "free");

            // The chat log flushes each second, so a logged command would be stored first.
            assertNotNull(Running.await(() -> count(dir, "chat_messages") == 2 ? 1 : null));
            // Each row joins the message text with its cancelled flag, in insertion order.
            assertEquals(List.of("held:1", "free:0"),
                    query(dir, "SELECT text || ':' || cancelled FROM chat_messages ORDER BY id"));
            assertEquals(1, count(dir, "audit_logs WHERE action = 'ingame.command'"));

            // A bad field is refused whole; a PUT that changes nothing is not audited.
            assertEquals(422, owner.send("PUT", settings, "{\"chat_log\":true,\"chat_retention_days\":0}").statusCode());
            // Sending the same values again answers 200 but changes nothing. settings.update
            // therefore stays at two, one for each earlier PUT that changed something, and the
            // refused PUT left the features as they were.
            owner.json(200, "PUT", settings, "{\"chat_log\":true,\"mutes\":false,\"command_log\":false}");
            assertEquals(off, owner.get(settings).getAsJsonObject().getAsJsonObject("features"));
            assertEquals(2, count(dir, "audit_logs WHERE action = 'settings.update'"));
        }
    }

    /**
     * Id of the first server in the session's list.
     */
    static String serverId(Running.Session session) throws Exception {
        return session.get("/api/servers").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
    }

    /** Waits until a main-thread task queued now has run, so tasks queued before it have run too. */
    static void nextTick(Running run, Plugin plugin) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        run.server.getScheduler().runTask(plugin, () -> done.complete(null));
        // get throws TimeoutException if the task has not run within five seconds.
        done.get(5, TimeUnit.SECONDS);
    }

    /**
     * from is placed after FROM, so it may include a WHERE clause; the count comes back as text
     * and is parsed.
     */
    static int count(Path dir, String from) {
        return Integer.parseInt(query(dir, "SELECT count(*) FROM " + from).getFirst());
    }

    /** The first column of every row, read from the plugin's database. */
    static List<String> query(Path dir, String sql) {
        // Each call opens its own connection to helmsman.db and closes it together with the result
        // set.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("helmsman.db"));
                ResultSet r = c.createStatement().executeQuery(sql)) {
            List<String> out = new ArrayList<>();
            while (r.next()) {
                out.add(r.getString(1));
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
