// Stand-in for Paper's API: the base of a plugin's main class; the server hands it its context.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final StandInServer server;
    private final File dataFolder;
    private final PluginMeta meta;
    private final ClassLoader loader;
    private final Logger logger;
    private FileConfiguration config;

    /** Takes the context the server set just before constructing the plugin. */
    protected JavaPlugin() {
        StandInServer.Pending pending = StandInServer.PENDING.get();
        this.server = pending.server();
        this.dataFolder = pending.dataFolder();
        this.meta = pending.meta();
        this.loader = pending.loader();
        this.logger = pending.logger();
    }

    public void onEnable() {}

    public void onDisable() {}

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return server;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public String getName() {
        return meta.getName();
    }

    /** Copies the bundled config.yml into the data folder, only when it is missing there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = loader.getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("config.yml is not bundled with " + getName());
            }
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads config.yml from the data folder; a missing file gives an empty configuration. */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        Map<?, ?> root = Map.of();
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                if (new Yaml().load(in) instanceof Map<?, ?> map) {
                    root = map;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Bukkit also sets the bundled config.yml as defaults of the loaded configuration; no
        // defaults are set here, so a key missing from the data folder's file stays missing.
        config = new FileConfiguration(root);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        // The description argument is ignored in this stub, while Paper keeps it with the
        // registered command.
        server.registerCommand(this, label, aliases, command);
    }
}
