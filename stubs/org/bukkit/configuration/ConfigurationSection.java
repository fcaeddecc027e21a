// Stand-in for Paper's API: a section of a configuration.
package org.bukkit.configuration;

public interface ConfigurationSection {
    /** The value at a dotted path, or null. */
    Object get(String path);

    String getString(String path);
}
