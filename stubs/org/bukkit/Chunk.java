// Stand-in for Paper's API: a loaded chunk.
package org.bukkit;

import org.bukkit.block.BlockState;

public interface Chunk {
    BlockState[] getTileEntities(boolean useSnapshot);
}
