// Stand-in for Paper's API: a loaded plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface Plugin {
    String getName();

    PluginMeta getPluginMeta();
}
