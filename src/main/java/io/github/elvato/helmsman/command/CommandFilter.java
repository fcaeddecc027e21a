package io.github.elvato.helmsman.command;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Decides which commands reach the audit log, and in what form.
 *
 * <p>
 * Vanilla commands not owned by a plugin, and commands in the full-args set, report whole; everything else reports its
 * typed label and drops its arguments. Commands in the excluded set are not reported at all.
 */
public final class CommandFilter {

    /** Default for {@code commands.excluded}: private messages, chat destinations and login material. */
    public static final Set<String> DEFAULT_EXCLUDED = Set.of(
            "msg", "tell", "w", "whisper", "r", "reply", "m", "pm", "dm",
            "t", "message", "teammsg", "tm", "mail",
            "login", "l", "log", "register", "reg", "changepassword", "changepass", "cp", "unregister", "unreg",
            "2fa", "totp", "authme", "helmsman", "hm");

    /**
     * Vanilla command names, reported whole unless a plugin owns the command.
     */
    static final Set<String> VANILLA = Set.of(
            "advancement", "attribute", "ban", "banlist", "bossbar", "clear", "clone", "damage", "data",
            "datapack", "debug", "defaultgamemode", "deop", "difficulty", "dialog", "effect", "enchant", "experience", "xp",
            "fill", "fillbiome", "forceload", "function", "gamemode", "gamerule", "give", "help", "item",
            "jfr", "kick", "kill", "list", "locate", "loot", "me", "op", "pardon", "particle", "perf", "place",
            "playsound", "publish", "random", "recipe", "reload", "ride", "rotate", "save-all", "save-off",
            "save-on", "say", "schedule", "scoreboard", "seed", "setblock", "setidletimeout", "setworldspawn",
            "spawnpoint", "spectate", "spreadplayers", "stop", "stopsound", "summon", "tag", "team", "teleport",
            "tp", "tellraw", "test", "tick", "time", "title", "transfer", "trigger", "waypoint",
            "weather", "whitelist", "worldborder", "version", "ver", "about", "plugins", "pl", "paper", "mspt", "tps");

    /**
     * Default for {@code commands.full_args}: commands reported with their arguments regardless of who provides them.
     */
    public static final Set<String> DEFAULT_FULL_ARGS = Set.of(
            "lp", "luckperms", "eco", "economy", "money",
            "gamemode", "gm", "gmc", "gms",
            "tp", "tphere", "ban", "tempban", "kick", "mute", "unban",
            "give", "i", "item", "kill", "time", "weather", "exp", "xp", "enchant", "clear", "ci", "clearinventory");

    /** Longest line kept, in code points. */
    public static final int MAX_LENGTH = 256;

    private CommandFilter() {}

    /** First token of the raw line, leading slashes and namespace stripped, lowercased. */
    public static String label(String line) {
        // For "/Essentials:TP bob", lookupLabel gives "essentials:tp" and label gives "tp".
        return normalize(lookupLabel(line));
    }

    /** The label as typed, lowercased with leading slashes stripped: the lookup key, which keeps any namespace. */
    public static String lookupLabel(String line) {
        String s = line.strip();
        // All leading slashes go, so "//tp x" yields "tp"; an empty or all-slash line yields an
        // empty label.
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        int space = s.indexOf(' ');
        return (space < 0 ? s : s.substring(0, space)).toLowerCase(Locale.ROOT);
    }

    /**
     * A command name in one form: lowercased, leading slashes and namespace stripped. Every comparison goes through this.
     */
    public static String normalize(String name) {
        String s = name.strip().toLowerCase(Locale.ROOT);
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        // Only text after the first colon survives: "a:b:c" becomes "b:c".
        int colon = s.indexOf(':');
        return colon < 0 ? s : s.substring(colon + 1);
    }

    /** Gate for the dispatch path: a resolved name outside the excluded set. */
    public static boolean shouldReport(String typedLabel, String name, Collection<String> aliases, Set<String> excluded) {
        // A null name means the command did not resolve, and such lines are never reported.
        return name != null && !named(typedLabel, name, aliases, excluded);
    }

    /** Whether any form of the command is in a set. */
    public static boolean named(String typedLabel, String name, Collection<String> aliases, Set<String> names) {
        // Typed label, resolved name and every alias are all compared, so excluding "msg" also
        // catches "/tell" when tell is its alias, and "minecraft:msg" as typed.
        return Stream.concat(Stream.of(typedLabel, name), aliases.stream())
                .filter(Objects::nonNull)
                .map(CommandFilter::normalize)
                .anyMatch(names::contains);
    }

    /** Redaction for the dispatch path: whole line or bare label, then length. */
    public static String reported(String line, String name, Collection<String> aliases, boolean pluginOwned,
                                  Set<String> fullArgs) {
        // && binds first: whole means vanilla and not plugin-owned, or named in full-args. A
        // plugin that owns "say" is reduced to its label.
        final boolean whole = !pluginOwned && VANILLA.contains(normalize(name))
                || named(label(line), name, aliases, fullArgs);
        // Truncation runs after redaction, so the ellipsis counts toward the limit.
        return truncate(whole ? line : labelOnly(line));
    }

    /** The first token of the line, followed by an ellipsis when arguments were dropped. */
    static String labelOnly(String line) {
        final String s = line.strip();
        final int space = s.indexOf(' ');
        // The token keeps its slashes and namespace as typed: "/home base" becomes "/home …".
        return space < 0 ? s : s.substring(0, space) + " …";
    }

    /** Caps at {@value #MAX_LENGTH} code points, cutting at a code point boundary. */
    public static String truncate(String line) {
        // Counting code points keeps surrogate pairs whole: a 300 code point line keeps its first
        // 256, however many chars they take.
        return line.codePointCount(0, line.length()) <= MAX_LENGTH ? line
                : line.substring(0, line.offsetByCodePoints(0, MAX_LENGTH));
    }
}
