package io.github.elvato.helmsman.compat;

import java.util.Collection;
import java.util.List;

/** Which ban plugins to warn about, and what the warning should say. */
public final class BanPlugins {
    /** Ban plugins that store their own bans; dashboard bans never enter them. */
    static final List<String> OWN_DATABASE =
            List.of("AdvancedBan", "LibertyBans", "BanManager", "LiteBans");

    private BanPlugins() {}

    /** The installed plugins that keep their own ban database. */
    public static List<String> withOwnDatabase(Collection<String> installed) {
        // Keeps the order of OWN_DATABASE, not of installed; a name counts only on an exact,
        // case-sensitive match.
        return OWN_DATABASE.stream().filter(installed::contains).toList();
    }

    /** Ban plugins worth warning about: installed, and not the chosen ban provider. */
    public static List<String> toWarn(Collection<String> installed, String banProvider) {
        // The provider is compared ignoring case, and a null provider matches nothing, so every
        // installed plugin with its own database is then warned about.
        return withOwnDatabase(installed).stream()
                .filter(plugin -> !plugin.equalsIgnoreCase(banProvider))
                .toList();
    }

    /** The warning for one plugin. */
    public static String warning(String plugin) {
        var text = plugin + " is installed. Dashboard bans use the vanilla ban list: they will not"
                + " show in " + plugin + "'s history, and " + plugin
                + " bans will not show on the dashboard.";
        // The extra hint is given only for the exact name "LibertyBans".
        return plugin.equals("LibertyBans")
                ? text + " To have LibertyBans do dashboard bans, choose it for bans in the"
                        + " dashboard's Settings."
                : text;
    }
}
