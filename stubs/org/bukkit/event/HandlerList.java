// Stand-in for Paper's API: removes registered handlers.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.Events;

public final class HandlerList {
    private HandlerList() {}

    /**
     * Casts the plugin manager to standin.Events, so any other manager throws ClassCastException.
     */
    public static void unregisterAll(Listener listener) {
        ((Events) Bukkit.getPluginManager()).unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        ((Events) Bukkit.getPluginManager()).unregister(plugin);
    }
}
