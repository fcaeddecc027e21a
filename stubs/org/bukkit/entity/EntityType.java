// Stand-in for Paper's API: a kind of entity.
package org.bukkit.entity;

import org.bukkit.NamespacedKey;

public interface EntityType {
    NamespacedKey getKey();
}
