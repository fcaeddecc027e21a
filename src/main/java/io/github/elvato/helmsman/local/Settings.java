/*
 * Validates a JSON object of server settings and rebuilds it from scratch, one key at a time, so
 * the result holds only known keys in a fixed order with each missing value filled from its
 * default. Each helper reads one key from the input object and writes the checked value to the
 * output object. On the first bad key, a helper throws Invalid, which carries the dotted path of
 * that key. The changed method compares two objects that have already been through normalize and
 * returns one entry per differing leaf.
 */
package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.github.elvato.helmsman.text.Lang;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The server feature switches: one typed, validated object. Missing keys fall back to their defaults,
 * unknown keys are dropped, and a present key of the wrong shape is rejected.
 */
final class Settings {

    /**
     * Inclusive upper bound for every retention-days value; with the lower bound of 1 the allowed
     * range is 1 to 3650.
     */
    static final int MAX_DAYS = 3650;

    /** Display name for a hidden staff member. */
    static final String HIDDEN_STAFF_NAME = "Staff";

    // Command names a mute blocks: lowercase, optionally namespaced.
    private static final Pattern COMMAND_NAME = Pattern.compile("[a-z0-9_:\\-]{1,32}");
    /**
     * The length of the array is checked before any entry is examined, so an array of 101 entries
     * fails even if all of its names are valid.
     */
    private static final int MAX_MUTE_COMMANDS = 100;
    /**
     * Used only when the key is absent; an explicit empty array passes the checks and stays empty.
     */
    private static final List<String> DEFAULT_MUTE_COMMANDS = List.of(
        "msg", "tell", "w", "whisper", "r", "reply", "m", "t", "pm", "me", "mail",
        "emsg", "etell", "ewhisper", "er", "ereply", "say", "teammsg", "tm");

    /**
     * Its message is the dotted path of the rejected key, such as "providers.ban"; the
     * four-argument super call turns off suppression and the writable stack trace, so throwing it
     * records no stack trace.
     */
    static final class Invalid extends RuntimeException {
        Invalid(String path) {
            super(path, null, false, false);
        }
    }

    // The alert kinds that can be switched on or off.
    private static final List<String> ALERTS =
        List.of("risky_commands", "punishments", "ban_without_reason", "lag_spikes", "ban_evasion");

    /**
     * Only static helpers; no instances.
     */
    private Settings() {}

    /** The defaults, in the normalized shape. */
    static JsonObject defaults() {
        // Normalizing an empty object takes the fallback branch of every helper, so the defaults
        // and the validation rules come from the same code.
        return normalize(new JsonObject());
    }

    /** Normalized copy of {@code in}, or {@link Invalid} naming the first field that is not valid. */
    static JsonObject normalize(JsonObject in) {
        // Output is written fresh, so keys the helpers do not read are dropped, and the order of
        // the calls below fixes the key order of the result.
        JsonObject out = new JsonObject();

        flag(in, out, "command_log", true, "");
        flag(in, out, "lag_details", true, "");
        flag(in, out, "lag_profiler", false, "");
        flag(in, out, "player_records", true, "");
        flag(in, out, "record_ip", true, "");
        // For example, 90.0 is stored as the int 90, while 1.5, 0 and 3651 are all rejected.
        days(in, out, "ip_retention_days", 90);
        days(in, out, "hash_retention_days", 365);
        flag(in, out, "mask_ip", false, "");
        flag(in, out, "mutes", true, "");
        out.add("mute_commands", commands(in.get("mute_commands")));

        // A missing "providers" becomes an empty object, so each provider falls back to its
        // default; a present non-object value throws Invalid("providers").
        JsonObject providers = object(in, "providers");
        JsonObject p = new JsonObject();
        // With no value given, each provider defaults to the first allowed name, which is
        // "helmsman" for all three.
        choice(providers, p, "ban", List.of("helmsman", "libertybans"), "providers.");
        choice(providers, p, "mute", List.of("helmsman", "essentials", "libertybans"), "providers.");
        choice(providers, p, "warn", List.of("helmsman", "libertybans"), "providers.");
        out.add("providers", p);

        flag(in, out, "chat_log", false, "");
        days(in, out, "chat_retention_days", 30);

        // Defaults to "minecraft", the first allowed value.
        choice(in, out, "staff_name", List.of("minecraft", "hidden"), "");

        JsonObject alerts = object(in, "alerts");
        JsonObject a = new JsonObject();
        // Every alert kind defaults to on, and an error names the path "alerts.<kind>".
        for (String kind : ALERTS) flag(alerts, a, kind, true, "alerts.");
        out.add("alerts", a);

        JsonObject screens = object(in, "screens");
        JsonObject s = new JsonObject();
        flag(screens, s, "enabled", true, "screens.");
        // Limits are counted in code points, so a name of 128 characters outside the Basic
        // Multilingual Plane fits even though its UTF-16 length is 256.
        text(screens, s, "server_name", 128);
        text(screens, s, "appeal", 256);
        out.add("screens", s);

        // Defaults to the first entry of Lang.LANGUAGES.
        choice(in, out, "language", Lang.LANGUAGES, "");
        return out;
    }

    /** Every leaf that differs between two normalized objects, as dotted paths → the new value. */
    static JsonObject changed(JsonObject before, JsonObject after) {
        JsonObject out = new JsonObject();
        changed(before, after, "", out);
        return out;
    }

    /**
     * Walks only the keys of after, so a key present only in before is never reported. Nested
     * objects recurse with an extended prefix, and a null before makes every leaf new. Arrays are
     * compared as whole values, so any edit to mute_commands yields one "mute_commands" entry.
     * Example: changing providers.ban from "helmsman" to "libertybans" yields {"providers.ban":
     * "libertybans"}.
     */
    private static void changed(JsonObject before, JsonObject after, String prefix, JsonObject out) {
        for (Map.Entry<String, JsonElement> e : after.entrySet()) {
            JsonElement old = before == null ? null : before.get(e.getKey());
            if (e.getValue().isJsonObject()) {
                changed(old != null && old.isJsonObject() ? old.getAsJsonObject() : null,
                    e.getValue().getAsJsonObject(), prefix + e.getKey() + ".", out);
            } else if (!e.getValue().equals(old)) {
                // JsonElement.equals compares by value, so an unchanged leaf that was parsed again
                // is not reported.
                out.add(prefix + e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Only a JSON boolean passes; the string "true" or the number 1 throws Invalid, with the path
     * prefix put before the key.
     */
    private static void flag(JsonObject in, JsonObject out, String key, boolean fallback, String path) {
        JsonElement v = in.get(key);
        if (v == null) {
            out.addProperty(key, fallback);
            return;
        }
        if (!(v instanceof JsonPrimitive p) || !p.isBoolean()) throw new Invalid(path + key);
        out.addProperty(key, p.getAsBoolean());
    }

    private static void days(JsonObject in, JsonObject out, String key, int fallback) {
        JsonElement v = in.get(key);
        if (v == null) {
            out.addProperty(key, fallback);
            return;
        }
        if (v instanceof JsonPrimitive p && p.isNumber()) {
            double d = p.getAsDouble();
            // The integer test comes before the cast, so a fractional value is rejected instead of
            // being truncated.
            if (d == Math.rint(d) && d >= 1 && d <= MAX_DAYS) {
                out.addProperty(key, (int) d);
                return;
            }
        }
        throw new Invalid(key);
    }

    private static void choice(JsonObject in, JsonObject out, String key, List<String> allowed, String path) {
        JsonElement v = in.get(key);
        if (v == null) {
            // List.getFirst returns the first allowed value, which makes the order of each allowed
            // list significant.
            out.addProperty(key, allowed.getFirst());
            return;
        }
        if (!(v instanceof JsonPrimitive p) || !p.isString() || !allowed.contains(p.getAsString()))
            throw new Invalid(path + key);
        out.addProperty(key, p.getAsString());
    }

    /**
     * An absent key stores an empty string. A value that is not a string, or that is longer than
     * max code points, throws Invalid.
     */
    private static void text(JsonObject in, JsonObject out, String key, int max) {
        JsonElement v = in.get(key);
        if (v == null) {
            out.addProperty(key, "");
            return;
        }
        if (!(v instanceof JsonPrimitive p) || !p.isString() || p.getAsString().codePointCount(0, p.getAsString().length()) > max)
            throw new Invalid("screens." + key);
        out.addProperty(key, p.getAsString());
    }

    private static JsonArray commands(JsonElement v) {
        JsonArray out = new JsonArray();
        if (v == null) {
            DEFAULT_MUTE_COMMANDS.forEach(out::add);
            return out;
        }
        // Each entry must be a lowercase name of 1 to 32 characters drawn from letters, digits,
        // "_", ":" and "-". For example, "essentials:msg" passes and "Msg" fails. Duplicates are
        // kept as given.
        if (!v.isJsonArray() || v.getAsJsonArray().size() > MAX_MUTE_COMMANDS) throw new Invalid("mute_commands");
        for (JsonElement c : v.getAsJsonArray()) {
            if (!(c instanceof JsonPrimitive p) || !p.isString() || !COMMAND_NAME.matcher(p.getAsString()).matches())
                throw new Invalid("mute_commands");
            out.add(p.getAsString());
        }
        return out;
    }

    /**
     * Returns the input's own nested object rather than a copy; the callers only read from it.
     */
    private static JsonObject object(JsonObject in, String key) {
        JsonElement v = in.get(key);
        if (v == null) return new JsonObject();
        if (!v.isJsonObject()) throw new Invalid(key);
        return v.getAsJsonObject();
    }
}
