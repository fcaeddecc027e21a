/*
 * Tests the chat log, both the stored lines and the chat route that serves them. chatLogOn gets a
 * server ready with two players, one line sent before logging starts, and the chat_log setting
 * switched on. The first test checks that only later lines reach chat_messages. The second covers
 * search, the player filter, paging with the next_before cursor, and rejected query values. Rows
 * are written in the background, so each test polls until the count it expects is reached.
 */
package io.github.elvato.helmsman;

import static io.github.elvato.helmsman.SettingsSwitchTest.count;
import static io.github.elvato.helmsman.SettingsSwitchTest.nextTick;
import static io.github.elvato.helmsman.SettingsSwitchTest.query;
import static io.github.elvato.helmsman.SettingsSwitchTest.serverId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class ChatLogTest {

    /** Signs the owner in, has Alex and Bea join and switches the chat log on; returns the server's path. */
    private static String chatLogOn(Running run, Running.Session owner) throws Exception {
        String server = "/api/servers/" + serverId(owner);
        run.server.join("Alex", "127.0.0.1", false);
        run.server.join("Bea", "127.0.0.1", false);
        // This line is sent before the setting is on, so the first test expects two stored rows
        // and not three.
        run.server.chat("Alex", "said while the log is off");
        owner.json(200, "PUT", server + "/settings", "{\"chat_log\":true}");
        // A tick is advanced before returning, so the chat lines that follow come after the
        // switch.
        nextTick(run, run.server.getPluginManager().getPlugins()[0]);
        return server;
    }

    @Test
    void chatLinesAreFlushedIntoTheLogOnlyWhileItIsOn(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            chatLogOn(run, run.owner());
            StandInPlayer alex = run.server.player("Alex");
            run.server.chat("Alex", "hello");
            run.server.chat("Bea", "hi Alex");
            // Running.await polls until the lambda returns non-null; 1 stands only for "condition
            // met".
            assertNotNull(Running.await(() -> count(dir, "chat_messages") == 2 ? 1 : null));
            // Each row reads name, text, cancelled, recipients: neither line was cancelled, and
            // both players were online, hence 2 recipients.
            assertEquals(List.of("Alex hello 0 2", "Bea hi Alex 0 2"), query(dir,
                    "SELECT name || ' ' || text || ' ' || cancelled || ' ' || recipients FROM chat_messages ORDER BY id"));
            // Rows are tied to the player's UUID, not only the name.
            assertEquals(List.of(alex.getUniqueId().toString()), query(dir, "SELECT mc_uuid FROM chat_messages WHERE name = 'Alex'"));
        }
    }

    @Test
    void chatRouteSearchesFiltersAndPages(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            String chat = chatLogOn(run, owner) + "/chat";
            String alex = run.server.player("Alex").getUniqueId().toString();
            run.server.chat("Alex", "100% sure");
            run.server.chat("Bea", "hi Alex");
            run.server.chat("Alex", "a_b");
            assertNotNull(Running.await(() -> count(dir, "chat_messages") == 3 ? 1 : null));

            JsonObject all = owner.get(chat).getAsJsonObject();
            // Items come newest first, the reverse of the order sent.
            assertEquals(List.of("a_b", "hi Alex", "100% sure"), texts(all));
            assertTrue(all.get("enabled").getAsBoolean());
            // 30 is the retention the route reports for a server whose settings gave none.
            assertEquals(30, all.get("retention_days").getAsInt());
            // % and _ are matched as typed, not as wildcards.
            assertEquals(List.of("100% sure"), texts(owner.get(chat + "?q=%25")));
            // An underscore likewise matches only itself, not any single character.
            assertEquals(List.of("a_b"), texts(owner.get(chat + "?q=_")));
            assertEquals(List.of("a_b", "100% sure"), texts(owner.get(chat + "?player=" + alex)));
            // The search is case-insensitive ("SURE" finds "100% sure") and combines with the
            // player filter.
            assertEquals(List.of("100% sure"), texts(owner.get(chat + "?player=" + alex + "&q=SURE")));

            JsonObject first = owner.get(chat + "?limit=2").getAsJsonObject();
            assertEquals(List.of("a_b", "hi Alex"), texts(first));
            // The cursor from the first page fetches what is older than its last item, here the
            // one remaining line.
            JsonObject second = owner.get(chat + "?limit=2&before=" + first.get("next_before").getAsLong()).getAsJsonObject();
            assertEquals(List.of("100% sure"), texts(second));
            // The last page has a null cursor, which tells a client to stop.
            assertTrue(second.get("next_before").isJsonNull());

            // Each case must give 422: a name instead of a UUID, a limit outside 1 to 100, a
            // non-numeric cursor, and a search of 101 characters.
            for (String bad : List.of("?player=Alex", "?limit=0", "?limit=101", "?before=x", "?q=" + "x".repeat(101))) {
                assertEquals(422, owner.send("GET", chat + bad, null).statusCode(), bad);
            }
        }
    }

    /**
     * Collects the text of each item on a page, keeping the route's order.
     */
    private static List<String> texts(JsonElement page) {
        List<String> out = new ArrayList<>();
        page.getAsJsonObject().getAsJsonArray("items").forEach(i -> out.add(i.getAsJsonObject().get("text").getAsString()));
        return out;
    }
}
