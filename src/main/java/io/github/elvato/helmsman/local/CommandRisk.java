package io.github.elvato.helmsman.local;

import io.github.elvato.helmsman.command.CommandFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Word-level risk heuristics for a raw command line. */
final class CommandRisk {
    // Commands that change permissions.
    static final Set<String> PRIVILEGE =
            Set.of("op", "deop", "lp", "luckperms", "perm", "perms", "pex", "permissions");
    // The server itself.
    static final Set<String> SERVER_CONTROL =
            Set.of("stop", "restart", "reload", "rl", "plugman", "plugins", "save-off");
    // Commands that create items or money.
    static final Set<String> ITEMS_OR_MONEY =
            Set.of("give", "i", "item", "eco", "economy", "money", "enchant");
    // From this many blocks on, a fill counts as large.
    static final long LARGE_FILL_BLOCKS = 32768;
    // The selectors @a, @e and @r, not followed by another letter.
    private static final Pattern MASS_SELECTOR = Pattern.compile("@[aer](?![a-z])");

    private CommandRisk() {}

    /**
     * Reason codes for a raw command line: worldedit, privilege, server_control,
     * items_or_money, large_fill, mass_target. Empty list = not suspicious.
     * {@code blocked} adds "blocked".
     */
    static List<String> reasons(String command, boolean blocked) {
        var reasons = new ArrayList<String>();
        String name = CommandFilter.label(command);
        // Stripping first keeps leading whitespace from making an empty first word; an empty
        // command gives no args.
        String[] words = command.strip().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // WorldEdit commands start with a double slash.
        if (command.startsWith("//")) reasons.add("worldedit");
        if (PRIVILEGE.contains(name)) reasons.add("privilege");
        if (SERVER_CONTROL.contains(name)) reasons.add("server_control");
        if (ITEMS_OR_MONEY.contains(name)) reasons.add("items_or_money");
        // Two corners need six coordinates; with fewer, no volume is worked out.
        if ("fill".equals(name) && args.length >= 6) {
            var volume = fillVolume(args);
            if (volume != null && volume >= LARGE_FILL_BLOCKS) reasons.add("large_fill");
        }
        // Case-sensitive: "@e[type=cow]" matches, while "@all" and "@p" do not.
        if (MASS_SELECTOR.matcher(command).find()) reasons.add("mass_target");
        // Added after the heuristics, so a blocked command always has at least one reason.
        if (blocked) reasons.add("blocked");
        return reasons;
    }

    // The box volume of /fill's two corners; null when a coordinate is not a plain number
    // (e.g. ~relative), so it never flags large_fill.
    private static Long fillVolume(String[] args) {
        long[] c = new long[6];
        try {
            for (int i = 0; i < 6; i++) c[i] = Long.parseLong(args[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        // Both corners are inclusive, hence +1: 0 0 0 31 31 31 gives 32 × 32 × 32 = 32768, exactly
        // the large_fill threshold.
        return (Math.abs(c[3] - c[0]) + 1L)
                * (Math.abs(c[4] - c[1]) + 1L)
                * (Math.abs(c[5] - c[2]) + 1L);
    }
}
