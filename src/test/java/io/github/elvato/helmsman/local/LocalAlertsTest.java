package io.github.elvato.helmsman.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.elvato.helmsman.Running;
import io.github.elvato.helmsman.store.Store;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The alerts LocalAlerts posts, caught by an injected poster: no network. */
class LocalAlertsTest {

    private static final UUID SERVER = UUID.randomUUID();
    private static final String HOOK = "https://discord.com/api/webhooks/12345678901234567890/abcdefghijklmnopqrstuvwx";

    private Store store;
    private LocalHub hub;
    private LocalAlerts alerts;
    private final BlockingQueue<JsonObject> posted = new LinkedBlockingQueue<>();
    private volatile String reply;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        Logger log = Logger.getLogger("test");
        store = Store.open(dir.resolve("helmsman.db"), log);
        hub = new LocalHub(store, log, new ServerInfo("Stand-in SMP", "1.21.8", "1.0.0"), 7);
        store.write(c -> {
            try (var s = c.prepareStatement("INSERT INTO settings (name, value) VALUES ('discord_webhook', ?)")) {
                s.setString(1, "{\"url\":\"" + HOOK + "\",\"hint\":\"uvwx\",\"language\":\"en\",\"broken\":false}");
                s.executeUpdate();
            }
            return null;
        }).join();
        alerts = LocalAlerts.load(hub, store, LocalSettings.load(store, hub, log), SERVER, "https://panel.test/",
                (url, body) -> {
                    assertEquals(HOOK, url);
                    posted.add(JsonParser.parseString(body).getAsJsonObject());
                    return reply;
                }, 0);
        alerts.listen();
    }

    @AfterEach
    void stop() {
        alerts.close();
        hub.close();
        store.close();
    }

    private JsonObject audited(String actorId, String actorName, String action, String outcome, String params)
            throws Exception {
        hub.audited(new AuditLog.Entry(actorId, actorName, null, action, UUID.randomUUID().toString(),
                JsonParser.parseString(params).getAsJsonObject(), null), outcome);
        return next();
    }

    private JsonObject next() throws InterruptedException {
        JsonObject body = posted.poll(5, TimeUnit.SECONDS);
        assertNotNull(body, "nothing posted");
        assertEquals("{\"parse\":[]}", body.get("allowed_mentions").toString());
        return body.getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    private static String summary(JsonObject embed) {
        return embed.get("title").getAsString() + " | " + embed.get("description").getAsString() + " | "
                + Integer.toHexString(embed.get("color").getAsInt()) + " | " + embed.get("fields") + " | "
                + embed.get("url").getAsString().replace("https://panel.test/dashboard/" + SERVER + "/", "");
    }

    @Test
    void auditRowsBecomeRiskyPunishmentAndNoReasonAlerts() throws Exception {
        assertEquals("Risky command blocked | **Mod\\_1** tried to run `/op Alex` | c2410c | "
                        + "[{\"name\":\"Flagged for\",\"value\":\"privilege, blocked\",\"inline\":true}] | audit?category=risky",
                summary(audited("u1", "Mod_1", "ingame.command", "rejected",
                        "{\"mc_name\":\"Mod_1\",\"command\":\"/op Alex\",\"risky\":[\"privilege\",\"blocked\"],\"effects\":[]}")));
        assertEquals("Moderation | **Mod\\_1** muted **Alex** | 4338ca | [{\"name\":\"Duration\",\"value\":\"30 min\",\"inline\":true},"
                        + "{\"name\":\"Reason\",\"value\":\"spam\\\\_bot\",\"inline\":true}] | audit?category=commands",
                summary(audited("u1", "Mod_1", "punish.mute", "succeeded",
                        "{\"target_name\":\"Alex\",\"reason\":\"spam_bot\",\"duration_minutes\":30}")));
        // Failed commands and other actions raise nothing: the next post is the ban.
        hub.audited(new AuditLog.Entry("u1", "Mod_1", null, "command.kick", "x", new JsonObject(), null), "failed");
        hub.audited(new AuditLog.Entry("u1", "Mod_1", null, "settings.update", null, new JsonObject(), null), "succeeded");
        assertEquals("Ban without a reason | **Console** banned **Alex** | b42318 | [] | audit?category=commands",
                summary(audited("console", "Console", "command.ban", "succeeded", "{\"target_name\":\"Alex\",\"reason\":\"\"}")));
        // An in-game ban with nothing after the target.
        assertEquals("Ban without a reason | **Console** ran `ban Alex` | b42318 | [] | audit?category=commands",
                summary(audited(null, null, "ingame.command", "succeeded",
                        "{\"mc_name\":null,\"command\":\"ban Alex\",\"risky\":[],\"effects\":[]}")));
    }

    @Test
    void oneLagSpikeAlertPerWindowAndAGoneWebhookIsMarkedBroken() throws Exception {
        reply = "gone";
        hub.send("lag.spike", () -> JsonParser.parseString(
                "{\"duration_ms\":1500,\"peak_mspt\":51.6,\"avg_mspt\":40.2,\"players\":3,\"gc_ms\":0}").getAsJsonObject());
        JsonObject embed = next();
        assertEquals("Lag spike | The server lagged for 1.5 seconds. | c2410c | [{\"name\":\"Peak tick\",\"value\":\"52 ms\",\"inline\":true},"
                + "{\"name\":\"Average tick\",\"value\":\"40 ms\",\"inline\":true},{\"name\":\"Players online\",\"value\":\"3\",\"inline\":true}]"
                + " | lag-spikes", summary(embed));
        assertEquals("Stand-in SMP", embed.getAsJsonObject("footer").get("text").getAsString());
        assertNotNull(Running.<Boolean>await(() -> {
            try {
                return store.read(c -> {
                    try (var s = c.createStatement();
                            var r = s.executeQuery("SELECT value FROM settings WHERE name = 'discord_webhook'")) {
                        return r.next() && r.getString(1).contains("\"broken\":true") ? Boolean.TRUE : null;
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        // A second spike within ten minutes is only counted, and a broken webhook posts nothing.
        hub.send("lag.spike", () -> JsonParser.parseString(
                "{\"duration_ms\":900,\"peak_mspt\":60,\"avg_mspt\":45,\"players\":3,\"gc_ms\":12}").getAsJsonObject());
        hub.audited(new AuditLog.Entry("u1", "Mod_1", null, "punish.warn", "x",
                JsonParser.parseString("{\"target_name\":\"Alex\",\"reason\":\"language\"}").getAsJsonObject(), null), "succeeded");
        hub.awaitIdle();
        assertEquals(null, posted.poll(300, TimeUnit.MILLISECONDS));
    }
}
