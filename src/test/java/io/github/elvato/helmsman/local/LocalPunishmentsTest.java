/*
 * Tests what LocalPunishments does when an external provider refuses or throws. The punishment row
 * written before the hand-off is revoked again and a failed audit entry is recorded. The provider
 * is a lambda that records each Command and returns the shared answer future, so each step sets
 * answer before calling apply. Later steps build on the rows left by earlier ones, so their order
 * matters.
 */
package io.github.elvato.helmsman.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import io.github.elvato.helmsman.Running;
import io.github.elvato.helmsman.command.Command;
import io.github.elvato.helmsman.store.Store;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Punishments handed to a ban plugin (LibertyBans) whose console command fails. */
class LocalPunishmentsTest {

    private Store store;
    /**
     * The fake provider's reply: a null result is success, a string is an error code, and an
     * incomplete future leaves the outcome open until the test completes it.
     */
    private CompletableFuture<String> answer;

    /**
     * Returns the first column of every row joined with a bar, or an empty string when nothing
     * matches.
     */
    private String query(String sql) throws Exception {
        return store.read(c -> {
            List<String> rows = new ArrayList<>();
            for (var r = c.createStatement().executeQuery(sql); r.next(); ) {
                rows.add(r.getString(1));
            }
            return String.join("|", rows);
        });
    }

    /** Waits for the failed audit row the refusal writes. */
    private String failed(String action) {
        // An empty result is turned into null so Running.await keeps waiting until the failed row
        // exists.
        return Running.await(() -> {
            try {
                String row = query("SELECT params FROM audit_logs WHERE outcome = 'failed' AND action = '" + action + "'");
                return row.isEmpty() ? null : row;
            } catch (Exception e) {
                // Wrapped because the supplier cannot throw the checked exception.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void aRefusedHandOffIsUndoneAndAuditedAsFailed(@TempDir Path dir) throws Exception {
        Logger log = Logger.getLogger("test");
        store = Store.open(dir.resolve("helmsman.db"), log);
        LocalHub hub = new LocalHub(store, log, new ServerInfo("SMP", "1.21.8", "1.0.0"), 7);
        LocalSettings settings = LocalSettings.load(store, hub, log);
        // mute and warn go to the external provider; ban is left at its default.
        settings.save(Settings.normalize(JsonParser.parseString("{\"providers\":{\"mute\":\"libertybans\",\"warn\":\"libertybans\"}}")
                .getAsJsonObject()), new AuditLog.Entry("console", "Console", null, "settings.update", null, null, null));
        // Reports the plugin as installed, and awaitIdle lets the hub handle that message before
        // any apply.
        hub.send("server.plugins", () -> JsonParser.parseString("{\"plugins\":[{\"name\":\"LibertyBans\"}]}").getAsJsonObject());
        hub.awaitIdle();
        List<Command> handed = new ArrayList<>();
        LocalPunishments punishments = new LocalPunishments(store, hub, settings, cmd -> {
            handed.add(cmd);
            return answer;
        });
        UUID alex = UUID.randomUUID();
        var console = new LocalPunishments.Actor("console", "Console", null);

        answer = CompletableFuture.completedFuture("provider_failed");
        // apply returns null, and the newline and outer spaces in the reason become plain spacing
        // in the handed-off Command.
        assertNull(punishments.apply("mute", alex, "Alex", " spam\nbot ", 30, console, false));
        Command cmd = handed.getFirst();
        assertEquals(List.of("mute", "libertybans", "Alex", "spam bot", 30),
                List.of(cmd.action(), cmd.provider(), cmd.targetName(), cmd.reason(), cmd.durationMinutes()));
        // The failed row records target, provider and the provider's own error code.
        assertEquals("{\"target_name\":\"Alex\",\"provider\":\"libertybans\",\"error\":\"provider_failed\"}", failed("punish.mute"));
        // The mute written before the hand-off is now revoked.
        assertEquals("1", query("SELECT count(*) FROM punishments WHERE revoked_at IS NOT NULL"));

        // A command that throws is recorded as internal_error.
        answer = CompletableFuture.failedFuture(new IllegalStateException("boom"));
        assertNull(punishments.apply("warn", alex, "Alex", "language", null, console, false));
        // An exception from the future is recorded as internal_error, not as its message.
        assertTrue(failed("punish.warn").contains("\"error\":\"internal_error\""));
        assertEquals("2", query("SELECT count(*) FROM punishments WHERE revoked_at IS NOT NULL"));
        // The undone warning is not listed on the player.
        assertEquals("[]", store.read(c -> LocalPunishments.warnings(c, alex)).toString());

        // A refused unmute puts the mute it lifted back in force.
        answer = CompletableFuture.completedFuture(null);
        // This mute succeeds, so it is in force for the unmute below.
        assertNull(punishments.apply("mute", alex, "Alex", "spam", null, console, false));
        answer = CompletableFuture.completedFuture("provider_failed");
        assertNull(punishments.apply("unmute", alex, "Alex", "", null, console, false));
        assertEquals("libertybans", handed.getLast().provider());
        failed("punish.unmute");
        // The lifted mute is active again, with revoked_by cleared as well as revoked_at.
        assertEquals("mute spam", query("SELECT kind || ' ' || reason FROM punishments WHERE revoked_at IS NULL AND revoked_by IS NULL"));

        // A refused mute puts back the plugin's own mute it replaced, and the server is sent it again.
        List<String> sent = new CopyOnWriteArrayList<>();
        // Captures every mutes.list broadcast to see whether the player is in it.
        hub.on("mutes.list", data -> sent.add(data.toString()));
        settings.save(Settings.normalize(JsonParser.parseString("{\"providers\":{\"mute\":\"helmsman\"}}")
                .getAsJsonObject()), new AuditLog.Entry("console", "Console", null, "settings.update", null, null, null));
        // With the local provider this mute is in force; the next, refused, mute replaces it.
        assertNull(punishments.apply("mute", alex, "Alex", "caps", null, console, false));
        settings.save(Settings.normalize(JsonParser.parseString("{\"providers\":{\"mute\":\"libertybans\"}}")
                .getAsJsonObject()), new AuditLog.Entry("console", "Console", null, "settings.update", null, null, null));
        // An incomplete future lets the test check the state while the hand-off is pending.
        answer = new CompletableFuture<>();
        assertNull(punishments.apply("mute", alex, "Alex", "again", 10, console, false));
        // While the hand-off is pending, the replaced mute is already gone from the broadcast
        // list.
        assertFalse(sent.getLast().contains(alex.toString()));
        answer.complete("provider_failed");
        // After the refusal the list is sent again with the player in it.
        assertNotNull(Running.await(() -> sent.getLast().contains(alex.toString()) ? sent : null));
        // Only caps is active: the refused mute was revoked and the one it replaced restored.
        assertEquals("caps", query("SELECT reason FROM punishments WHERE revoked_at IS NULL"));
        hub.close();
        store.close();
    }
}
