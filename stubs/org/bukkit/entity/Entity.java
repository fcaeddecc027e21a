// Stand-in for Paper's API: an entity in a world.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();

    EntityType getType();
}
