/*
 * Drives LocalAlerts end to end over a real Store and LocalHub. Events enter as audit entries or
 * hub messages, LocalAlerts turns them into webhook JSON, and the injected poster puts each body
 * on a queue instead of sending it. The webhook settings row must be stored before
 * LocalAlerts.load reads it, and listen() must run before the first event. Each next() consumes
 * exactly one post, so a missing alert shows as a timeout and an extra one as a mismatch on the
 * following assertion.
 */
package io.github.elvato.helmsman.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.elvato.helmsman.store.Store;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The alerts LocalAlerts posts, caught by an injected poster: no network. */
class LocalAlertsTest {

    private static final String HOOK = "https://discord.com/api/webhooks/12345678901234567890/abcdefghijklmnopqrstuvwx";

    private LocalHub hub;
    /**
     * Filled by the poster and drained by next(); polling with a timeout lets the test wait for
     * posts that may arrive later.
     */
    private final BlockingQueue<JsonObject> posted = new LinkedBlockingQueue<>();

    private void audit(String actorId, String actorName, String action, String outcome, String params) {
        // Parses the params text into a JsonObject and hands the entry with its outcome to the
        // hub, the path the alerts listen on.
        hub.audited(new AuditLog.Entry(actorId, actorName, null, action, "x", JsonParser.parseString(params).getAsJsonObject(),
                null), outcome);
    }

    /** The next post's embed as title | text | color | fields. */
    private String next() throws InterruptedException {
        JsonObject body = posted.poll(5, TimeUnit.SECONDS);
        assertNotNull(body, "nothing posted");
        // Every post must carry an empty allowed-mentions parse list.
        assertEquals("{\"parse\":[]}", body.get("allowed_mentions").toString());
        JsonObject e = body.getAsJsonArray("embeds").get(0).getAsJsonObject();
        List<String> fields = new ArrayList<>();
        e.getAsJsonArray("fields").forEach(f -> fields.add(f.getAsJsonObject().get("name").getAsString() + "="
                + f.getAsJsonObject().get("value").getAsString()));
        // The color is printed in hex to match the expected strings.
        return e.get("title").getAsString() + " | " + e.get("description").getAsString() + " | "
                + Integer.toHexString(e.get("color").getAsInt()) + " | " + fields;
    }

    @Test
    void riskyCommandPunishmentNoReasonBanAndLagSpikeAlerts(@TempDir Path dir) throws Exception {
        Store store = Store.open(dir.resolve("helmsman.db"), Logger.getLogger("test"));
        hub = new LocalHub(store, Logger.getLogger("test"), new ServerInfo("SMP", "1.21.8", "1.0.0"), 7);
        // join() makes sure the webhook row is stored before LocalAlerts.load reads the settings.
        store.write(c -> c.createStatement().executeUpdate("INSERT INTO settings (name, value) VALUES ('discord_webhook', '"
                + "{\"url\":\"" + HOOK + "\",\"hint\":\"uvwx\",\"language\":\"en\",\"broken\":false}')")).join();
        LocalAlerts alerts = LocalAlerts.load(hub, store, LocalSettings.load(store, hub, Logger.getLogger("test")),
                UUID.randomUUID(), null, (url, body) -> {
                    assertEquals(HOOK, url);
                    posted.add(JsonParser.parseString(body).getAsJsonObject());
                    return null;
                }, 0);
        alerts.listen();

        audit("u1", "Mod_1", "ingame.command", "rejected",
                "{\"mc_name\":\"Mod_1\",\"command\":\"/op Alex\",\"risky\":[\"privilege\",\"blocked\"],\"effects\":[]}");
        // Underscores in names are escaped with a backslash, and the risky list becomes one
        // comma-joined field.
        assertEquals("Risky command blocked | **Mod\\_1** tried to run `/op Alex` | c2410c | [Flagged for=privilege, blocked]", next());
        audit("u1", "Mod_1", "punish.mute", "succeeded", "{\"target_name\":\"Alex\",\"reason\":\"spam_bot\",\"duration_minutes\":30}");
        // A mute shows its duration and reason as separate fields, with the reason escaped as
        // well.
        assertEquals("Moderation | **Mod\\_1** muted **Alex** | 4338ca | [Duration=30 min, Reason=spam\\_bot]", next());
        audit("console", "Console", "command.ban", "succeeded", "{\"target_name\":\"Alex\",\"reason\":\"\"}");
        // An empty reason on a ban turns the moderation alert into a separate alert with no
        // fields.
        assertEquals("Ban without a reason | **Console** banned **Alex** | b42318 | []", next());
        // An in-game ban with nothing after the target.
        audit(null, null, "ingame.command", "succeeded", "{\"command\":\"ban Alex\",\"risky\":[],\"effects\":[]}");
        // A null actor is shown as Console, and an in-game ban with no words after the target
        // counts as having no reason.
        assertEquals("Ban without a reason | **Console** ran `ban Alex` | b42318 | []", next());

        String spike = "{\"duration_ms\":1500,\"peak_mspt\":51.6,\"avg_mspt\":40.2,\"players\":3,\"gc_ms\":0}";
        hub.send("lag.spike", () -> JsonParser.parseString(spike).getAsJsonObject());
        // 1500 ms is shown as 1.5 seconds, 51.6 and 40.2 are rounded to 52 and 40, and a zero
        // gc_ms adds no field.
        assertEquals("Lag spike | The server lagged for 1.5 seconds. | c2410c | "
                + "[Peak tick=52 ms, Average tick=40 ms, Players online=3]", next());
        // A second spike within ten minutes is only counted: the next post is the warning.
        hub.send("lag.spike", () -> JsonParser.parseString(spike).getAsJsonObject());
        // If the second spike had been posted, next() would return it and this assertion would
        // fail.
        audit("u1", "Mod_1", "punish.warn", "succeeded", "{\"target_name\":\"Alex\",\"reason\":\"language\"}");
        assertEquals("Moderation | **Mod\\_1** warned **Alex** | 4338ca | [Reason=language]", next());
        alerts.close();
        hub.close();
        store.close();
    }
}
