package io.github.elvato.helmsman.command;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds the third-party plugin command a punish.request leads to, as
 * {@code <label> <args>}, or null when there is none.
 */
public final class ProviderCommands {

    /** Supported provider to plugin-name mapping. */
    public static final Map<String, String> PLUGINS =
            Map.of("libertybans", "LibertyBans", "essentials", "Essentials");

    /** Console-safe player names: wildcards or spaces must not reach a command. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.]{1,32}");

    /** Reason used when none was given. */
    private static final String NO_REASON = "No reason given";

    private ProviderCommands() {}

    /**
     * Builds the command, or null for an unsupported action/provider pair
     * or an unsafe player name.
     */
    public static String build(final String provider, final String action, final String name,
                               final Integer minutes, final String reason, final String actor) {
        // A name must be 1 to 32 letters, digits, underscores or dots; anything else yields no
        // command at all.
        if (!NAME.matcher(name).matches()) return null;
        final String why = clean(reason);
        // The key is "provider:action", e.g. "libertybans:mute"; any pair not listed yields null.
        return switch (provider + ":" + action) {
            case "libertybans:ban", "libertybans:mute" ->
                    "libertybans " + action + " " + name + " " + liberty(minutes) + " " + signed(why, actor);
            case "libertybans:warn" ->
                    "libertybans warn " + name + " permanently " + signed(why, actor);
            case "libertybans:unban", "libertybans:unmute" ->
                    "libertybans " + action + " " + name;
            case "essentials:mute" -> "essentials:mute " + name + " " + essentials(minutes, why);
            case "essentials:unmute" -> "essentials:unmute " + name;
            default -> null;
        };
    }

    /**
     * Makes a reason safe to append to a command line: control characters
     * collapse to spaces, surrounding whitespace is stripped and the length
     * is capped.
     */
    public static String clean(final String reason) {
        // \p{Cntrl} covers ASCII control characters, so a newline becomes a space and the reason
        // stays on one command line.
        return CommandFilter.truncate((reason == null ? "" : reason.replaceAll("\\p{Cntrl}", " ")).strip());
    }

    private static String orDefault(final String reason) {
        return reason.isEmpty() ? NO_REASON : reason;
    }

    /*
     * Appends who acted through Helmsman to the reason. When reason and
     * attribution together exceed 256 code points, the reason is cut so the
     * attribution always stays.
     */
    static String signed(final String reason, final String actor) {
        final String by = clean(actor);
        // With no usable actor name, the reason is sent without attribution.
        if (by.isEmpty()) return orDefault(reason);
        final String suffix = " (by " + by + " via Helmsman)";
        String why = orDefault(reason);
        // E.g. actor "Op" gives a 21-code-point suffix, leaving room for 235 code points of
        // reason.
        final int room = Command.MAX_REASON - suffix.codePointCount(0, suffix.length());
        if (why.codePointCount(0, why.length()) > room) {
            // Cutting by code points never splits a surrogate pair; if the suffix alone exceeds
            // 256, the reason is cut to nothing.
            why = why.substring(0, why.offsetByCodePoints(0, Math.max(0, room)));
        }
        return why + suffix;
    }

    /** The LibertyBans duration argument: minutes or {@code permanently}. */
    private static String liberty(final Integer minutes) {
        // E.g. 90 becomes "90m".
        return minutes == null ? "permanently" : minutes + "m";
    }

    /*
     * Without a duration, a reason starting with a digit could be read as
     * one, so it gets a "Reason: " prefix.
     */
    private static String essentials(final Integer minutes, final String reason) {
        if (minutes != null) return minutes + "m " + orDefault(reason);
        final String why = orDefault(reason);
        // charAt(0) cannot fail because orDefault never returns an empty string.
        return Character.isDigit(why.charAt(0)) ? "Reason: " + why : why;
    }
}
