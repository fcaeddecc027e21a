// Stand-in for Paper's API: the plugins and their event handlers.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);
}
