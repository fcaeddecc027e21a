// Stand-in for the game server: a world without terrain, so with no chunks, entities or tile entities.
package standin;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * Always reports no entities or chunks and zero counts, unlike a live Paper world.
 */
final class StandInWorld implements World {
    private final String name;

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Entity> getEntities() {
        return List.of();
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return new Chunk[0];
    }

    @Override
    public int getEntityCount() {
        return 0;
    }

    @Override
    public int getChunkCount() {
        return 0;
    }

    @Override
    public int getTileEntityCount() {
        return 0;
    }

    @Override
    public int getTickableTileEntityCount() {
        return 0;
    }
}
