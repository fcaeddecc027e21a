// Stand-in for Paper's API: a world.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

public interface World {
    String getName();

    List<Entity> getEntities();

    Chunk[] getLoadedChunks();

    int getEntityCount();

    int getChunkCount();

    int getTileEntityCount();

    int getTickableTileEntityCount();
}
