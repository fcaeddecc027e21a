// Stand-in for Paper's API: a metadata value set by a plugin.
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
