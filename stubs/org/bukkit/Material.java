// Stand-in for Paper's API: a block or item type.
package org.bukkit;

public interface Material {
    NamespacedKey getKey();
}
