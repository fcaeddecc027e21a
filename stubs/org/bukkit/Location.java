// Stand-in for Paper's API: a position in a world.
package org.bukkit;

public interface Location {
    int getBlockX();

    int getBlockZ();
}
