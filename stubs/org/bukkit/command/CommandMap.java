// Stand-in for Paper's API: the registered commands by label.
package org.bukkit.command;

public interface CommandMap {
    /** The command for a label or alias, also namespaced (plugin:label); null when unknown. */
    Command getCommand(String label);
}
