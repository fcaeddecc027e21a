package io.github.elvato.helmsman.config;

import io.github.elvato.helmsman.command.CommandFilter;
import io.github.elvato.helmsman.web.WebSettings;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's configuration, read from config.yml.
 *
 * @param commandLogExclude normalized command labels excluded from the command log
 * @param commandLogFullArgs normalized command labels whose full arguments are logged
 * @param web the local dashboard's listener settings
 */
public record PluginConfig(
        Set<String> commandLogExclude, Set<String> commandLogFullArgs, WebSettings web) {

    public static PluginConfig load(JavaPlugin plugin) {
        // Writes the bundled config.yml only when the file is missing.
        plugin.saveDefaultConfig();
        // Re-reads the file from disk, so edits made since the last load take effect.
        plugin.reloadConfig();
        return from(plugin.getConfig(), plugin.getDataFolder().toPath());
    }

    /**
     * Throws IllegalArgumentException when a true/false or whole-number setting holds anything
     * else.
     */
    static PluginConfig from(ConfigurationSection config, Path dataFolder) {
        return new PluginConfig(
                names(list(config, "command-log.exclude")),
                names(list(config, "command-log.full-args")),
                WebSettings.parse(
                        bool(config, "web.enabled", true),
                        config.getString("web.bind"),
                        whole(config, "web.port", WebSettings.DEFAULT_PORT),
                        config.getString("web.public-url"),
                        config.getString("web.tls.cert"),
                        config.getString("web.tls.key"),
                        list(config, "web.trusted-proxies"),
                        dataFolder));
    }

    /** Reads a true or false setting, keeping the default when absent and refusing other values. */
    private static boolean bool(ConfigurationSection config, String path, boolean def) {
        var value = config.get(path);
        if (value == null) return def;
        if (value instanceof Boolean b) return b;
        var text = value.toString().trim();
        // Quoted or padded text such as " TRUE " is accepted; "yes" or "1" is refused rather than
        // read as false.
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
            throw new IllegalArgumentException(path + " must be true or false, not \"" + value + "\"");
        return Boolean.parseBoolean(text);
    }

    /** Reads a whole number, keeping the default when absent and refusing anything else. */
    private static int whole(ConfigurationSection config, String path, int def) {
        var value = config.get(path);
        if (value == null) return def;
        if (value instanceof Integer i) return i;
        var text = value.toString().trim();
        // At most nine digits keeps parseInt from overflowing: "999999999" fits, "2147483648" is
        // refused. Text with a sign or decimals is refused, but a negative YAML integer already
        // passed as an Integer.
        if (text.matches("[0-9]{1,9}")) return Integer.parseInt(text);
        throw new IllegalArgumentException(path + " must be a whole number, not \"" + value + "\"");
    }

    /** Reads a list setting; a single non-blank value counts as a one-item list. */
    private static List<String> list(ConfigurationSection config, String path) {
        var value = config.get(path);
        if (value instanceof List<?> items) {
            // Items become text as they are; unlike a single value they are not trimmed or checked
            // for blanks here.
            return items.stream().map(String::valueOf).toList();
        }
        return value == null || value.toString().isBlank()
                ? List.of()
                : List.of(value.toString().trim());
    }

    private static Set<String> names(List<String> entries) {
        // Entries that normalize to empty are dropped and duplicates collapse; the set is
        // unmodifiable.
        return entries.stream()
                .map(CommandFilter::normalize)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }
}
