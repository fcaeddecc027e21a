/*
 * Specifies Settings.defaults, Settings.normalize and Settings.changed. normalize fills missing
 * keys from the defaults, drops unknown ones, keeps valid values in canonical form, and throws
 * Settings.Invalid whose message is the dotted path of the bad field. changed compares two
 * normalized objects leaf by leaf.
 */
package io.github.elvato.helmsman.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class SettingsRulesTest {

    private static JsonObject normalize(String json) {
        return Settings.normalize(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void missingKeysFallBackUnknownOnesDropAndValidValuesAreKept() {
        JsonObject d = Settings.defaults();
        // The default keys come in this fixed order, checked as a list rather than a set.
        assertEquals(List.of("command_log", "lag_details", "lag_profiler", "player_records", "record_ip",
                "ip_retention_days", "hash_retention_days", "mask_ip", "mutes", "mute_commands", "providers",
                "chat_log", "chat_retention_days", "staff_name", "alerts", "screens", "language"), List.copyOf(d.keySet()));
        // Every action defaults to the built-in provider.
        assertEquals("{\"ban\":\"helmsman\",\"mute\":\"helmsman\",\"warn\":\"helmsman\"}", d.get("providers").toString());
        // Chat logging and the lag profiler are both off by default.
        assertFalse(d.get("chat_log").getAsBoolean() || d.get("lag_profiler").getAsBoolean());

        // 90.0 is accepted as a whole number, an empty mute list is allowed, and partial nested
        // objects are merged with their defaults.
        JsonObject n = normalize("{\"bogus\":1,\"chat_retention_days\":90.0,\"mute_commands\":[],"
                + "\"providers\":{\"mute\":\"essentials\"},\"alerts\":{\"lag_spikes\":false},"
                + "\"screens\":{\"server_name\":\"" + "\uD83D\uDE00".repeat(128) + "\"}}");
        assertFalse(n.has("bogus"));
        // The value comes back as the integer 90.
        assertEquals(90, n.get("chat_retention_days").getAsInt());
        assertEquals(0, n.getAsJsonArray("mute_commands").size());
        // Only mute changed; ban and warn are filled from the defaults.
        assertEquals("{\"ban\":\"helmsman\",\"mute\":\"essentials\",\"warn\":\"helmsman\"}", n.get("providers").toString());
        // Counting over the first 256 units shows the string kept all 256 units as 128 whole code
        // points.
        assertEquals(128, n.getAsJsonObject("screens").get("server_name").getAsString().codePointCount(0, 256));
        // Namespaced labels are allowed, and duplicates and order are kept.
        assertEquals("[\"essentials:msg\",\"tell\",\"tell\"]",
                normalize("{\"mute_commands\":[\"essentials:msg\",\"tell\",\"tell\"]}").get("mute_commands").toString());
    }

    @Test
    void aPresentFieldOfTheWrongShapeNamesItsPath() {
        // Each row pairs one bad input with the path expected as the message. 0 and 3651 days,
        // 30.5 and a number as text are rejected, as is a null for a present key. A provider valid
        // for mute is refused for ban, 257 characters are too long for a screen text, and
        // uppercase, a space, a bare string or 101 entries each reject mute_commands.
        String[][] cases = {
            {"{\"chat_log\":\"true\"}", "chat_log"},
            {"{\"mutes\":null}", "mutes"},
            {"{\"ip_retention_days\":0}", "ip_retention_days"},
            {"{\"hash_retention_days\":3651}", "hash_retention_days"},
            {"{\"chat_retention_days\":30.5}", "chat_retention_days"},
            {"{\"chat_retention_days\":\"30\"}", "chat_retention_days"},
            {"{\"providers\":{\"ban\":\"essentials\"}}", "providers.ban"},
            {"{\"providers\":[]}", "providers"},
            {"{\"alerts\":{\"punishments\":1}}", "alerts.punishments"},
            {"{\"screens\":{\"appeal\":\"" + "a".repeat(257) + "\"}}", "screens.appeal"},
            {"{\"screens\":{\"enabled\":\"yes\"}}", "screens.enabled"},
            {"{\"staff_name\":\"Hidden\"}", "staff_name"},
            {"{\"language\":\"fr\"}", "language"},
            {"{\"mute_commands\":[\"Msg\"]}", "mute_commands"},
            {"{\"mute_commands\":[\"tell me\"]}", "mute_commands"},
            {"{\"mute_commands\":\"msg\"}", "mute_commands"},
            {"{\"mute_commands\":[" + "\"m\",".repeat(100) + "\"m\"]}", "mute_commands"},
        };
        for (String[] c : cases) {
            // The input is passed as the failure message, so a failing row names itself.
            assertEquals(c[1], assertThrows(Settings.Invalid.class, () -> normalize(c[0]), c[0]).getMessage());
        }
    }

    @Test
    void changedReportsEachDifferingLeafByItsDottedPath() {
        JsonObject before = Settings.defaults();
        JsonObject after = normalize("{\"chat_log\":true,\"alerts\":{\"lag_spikes\":false},\"mute_commands\":[\"msg\"]}");
        // Only differing leaves appear, nested ones under dotted paths, carrying the new values in
        // the defaults' key order; mute_commands is compared as a whole array.
        assertEquals("{\"mute_commands\":[\"msg\"],\"chat_log\":true,\"alerts.lag_spikes\":false}",
                Settings.changed(before, after).toString());
        // A deep copy gives no differences, so changed compares values, not identity.
        assertEquals(0, Settings.changed(after, after.deepCopy()).size());
    }
}
