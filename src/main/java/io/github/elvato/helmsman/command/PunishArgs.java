package io.github.elvato.helmsman.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The typed punishment commands of {@code /helmsman}:
 * {@code mute <player> <length|perm> <reason...>}, {@code unmute <player>},
 * {@code warn <player> <reason...>}.
 */
public record PunishArgs(String action, String player, Long minutes, String reason) {

    /** One year of minutes: the longest accepted mute length. */
    static final long MAX_MINUTES = 525_600;

    /** {@code 30m}, {@code 12h}, {@code 7d}; matched after lowercasing. */
    private static final Pattern LENGTH = Pattern.compile("([0-9]{1,6})([mhd])");

    /** Whether a subcommand is one of the three punishment verbs. */
    public static boolean isPunish(final String sub) {
        return switch (sub.toLowerCase(Locale.ROOT)) {
            case "mute", "unmute", "warn" -> true;
            default -> false;
        };
    }

    /**
     * Parses {@code args} (the subcommand first) into a request, or
     * null when unusable or the subcommand is not a punishment verb.
     */
    public static PunishArgs parse(final String[] args) {
        // Fewer than two arguments means no player was named.
        if (args.length < 2 || !isPunish(args[0])) return null;
        final String action = args[0].toLowerCase(Locale.ROOT);
        final String player = args[1];
        // The reason starts at the third argument; for mute this still holds the length, so mute
        // rebuilds it from the fourth.
        final String rest = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).strip();
        return switch (action) {
            // Unmute takes exactly a player; any extra word rejects it.
            case "unmute" -> args.length == 2 ? new PunishArgs(action, player, null, "") : null;
            // A warning requires a reason.
            case "warn" -> (rest.isEmpty() ? null : new PunishArgs(action, player, null, CommandFilter.truncate(rest)));
            default -> {
                // A mute without a length is rejected; one without a reason is accepted with an
                // empty reason.
                if (args.length < 3) yield null;
                final Long minutes = isPermanent(args[2]) ? null : minutes(args[2]);
                // Rejects a length that is neither a permanent word nor a valid length.
                if (minutes == null && !isPermanent(args[2])) yield null;
                final String reason = String.join(" ",
                        Arrays.copyOfRange(args, 3, args.length)).strip();
                yield new PunishArgs(action, player, minutes, CommandFilter.truncate(reason));
            }
        };
    }

    static boolean isPermanent(final String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "perm", "permanent", "forever" -> true;
            default -> false;
        };
    }

    /** A mute length in minutes, or null when not understood or outside 1 to {@link #MAX_MINUTES}. */
    static Long minutes(final String s) {
        final Matcher m = LENGTH.matcher(s.toLowerCase(Locale.ROOT));
        if (!m.matches()) return null;
        // At most six digits, so even 999999d (1,439,998,560 minutes) fits a long and is then
        // refused by the cap.
        final long amount = Long.parseLong(m.group(1));
        final long minutes = switch (m.group(2)) {
            case "h" -> amount * 60;
            case "d" -> amount * 60 * 24;
            default -> amount;
        };
        // E.g. "0m" is refused, "365d" (525,600) and "8760h" are accepted, and "366d" is refused.
        return minutes >= 1 && minutes <= MAX_MINUTES ? minutes : null;
    }
}
