package io.github.elvato.helmsman.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.elvato.helmsman.Running;
import io.github.elvato.helmsman.command.Command;
import io.github.elvato.helmsman.store.Store;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Punishments handed to a ban plugin (LibertyBans) whose console command fails. */
class LocalPunishmentsTest {

    private static final UUID ALEX = UUID.randomUUID();
    private static final LocalPunishments.Actor MOD = new LocalPunishments.Actor("console", "Console", null);

    private Store store;
    private LocalHub hub;
    private final List<Command> handed = new ArrayList<>();
    /** What the provider's command answers: an error key, null for accepted. */
    private CompletableFuture<String> answer;
    private LocalPunishments punishments;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        Logger log = Logger.getLogger("test");
        store = Store.open(dir.resolve("helmsman.db"), log);
        hub = new LocalHub(store, log, new ServerInfo("Test", "1.21.8", "1.0.0"), 7);
        LocalSettings settings = LocalSettings.load(store, hub, log);
        JsonObject features = JsonParser.parseString(
                "{\"providers\":{\"ban\":\"libertybans\",\"mute\":\"libertybans\",\"warn\":\"libertybans\"}}").getAsJsonObject();
        settings.save(Settings.normalize(features), new AuditLog.Entry("console", "Console", null, "settings.update", null, new JsonObject(), null));
        punishments = new LocalPunishments(store, hub, settings, cmd -> {
            handed.add(cmd);
            return answer;
        });
    }

    @AfterEach
    void stop() {
        hub.close();
        store.close();
    }

    private void installed(String plugin) throws Exception {
        hub.send("server.plugins", () -> JsonParser.parseString("{\"plugins\":[{\"name\":\"" + plugin + "\"}]}").getAsJsonObject());
        hub.awaitIdle();
    }

    private String query(String sql) throws Exception {
        return store.read(c -> {
            try (var s = c.createStatement(); var r = s.executeQuery(sql)) {
                List<String> rows = new ArrayList<>();
                while (r.next()) {
                    rows.add(r.getString(1));
                }
                return String.join("|", rows);
            }
        });
    }

    private String awaitFailure() {
        return Running.await(() -> {
            try {
                String failed = query("SELECT action || ' ' || params FROM audit_logs WHERE outcome = 'failed'");
                return failed.isEmpty() ? null : failed;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void withoutThePluginOrTheNameNothingIsWritten() throws Exception {
        installed("Essentials");
        assertEquals("provider_missing", punishments.apply("mute", ALEX, "Alex", "spam", 30, MOD, false));
        installed("LibertyBans");
        assertEquals("name_unknown", punishments.apply("mute", ALEX, null, "spam", 30, MOD, false));
        assertEquals("", query("SELECT id FROM punishments"));
        assertEquals("", query("SELECT id FROM audit_logs WHERE action LIKE 'punish.%'"));
        assertEquals(List.of(), handed);
    }

    @Test
    void aRefusedMuteOrWarningIsUndoneAndAuditedAsFailed() throws Exception {
        installed("LibertyBans");
        answer = CompletableFuture.completedFuture("provider_failed");
        // Success is reported before the provider answers.
        assertNull(punishments.apply("mute", ALEX, "Alex", " spam\nbot ", 30, MOD, false));
        Command cmd = handed.getFirst();
        assertEquals(List.of("mute", "libertybans", "Alex", "spam bot", 30),
                List.of(cmd.action(), cmd.provider(), cmd.targetName(), cmd.reason(), cmd.durationMinutes()));
        assertEquals("punish.mute {\"target_name\":\"Alex\",\"provider\":\"libertybans\",\"error\":\"provider_failed\"}",
                awaitFailure());
        assertEquals("1", query("SELECT count(*) FROM punishments WHERE revoked_at IS NOT NULL"));
        assertEquals("succeeded", query("SELECT outcome FROM audit_logs WHERE action = 'punish.mute' ORDER BY id LIMIT 1"));

        // A command that throws is recorded as internal_error.
        answer = CompletableFuture.failedFuture(new IllegalStateException("boom"));
        assertNull(punishments.apply("warn", ALEX, "Alex", "language", null, MOD, false));
        assertNull(handed.getLast().durationMinutes());
        assertNotNull(Running.await(() -> {
            try {
                return query("SELECT params FROM audit_logs WHERE action = 'punish.warn' AND outcome = 'failed'")
                        .contains("\"error\":\"internal_error\"") ? "" : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertEquals("2", query("SELECT count(*) FROM punishments WHERE revoked_at IS NOT NULL"));
    }

    @Test
    void aRefusedUnmutePutsTheLiftedMuteBackInForce() throws Exception {
        installed("LibertyBans");
        answer = CompletableFuture.completedFuture(null);
        assertNull(punishments.apply("mute", ALEX, "Alex", "spam", null, MOD, false));
        answer = CompletableFuture.completedFuture("provider_failed");
        assertNull(punishments.apply("unmute", ALEX, "Alex", "", null, MOD, false));
        assertEquals("libertybans", handed.getLast().provider());
        assertEquals("punish.unmute {\"target_name\":\"Alex\",\"provider\":\"libertybans\",\"error\":\"provider_failed\"}",
                awaitFailure());
        assertEquals("mute spam", query("SELECT kind || ' ' || reason FROM punishments WHERE revoked_at IS NULL AND revoked_by IS NULL"));
    }
}
