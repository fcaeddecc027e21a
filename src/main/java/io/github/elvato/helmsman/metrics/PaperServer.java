/*
 * Implements the sampler's server view by reading live values through the Bukkit API on each call,
 * keeping no state between calls. Most methods are single getter reads. snapshot is the heavy one:
 * it walks every entity and every loaded chunk's tile entities, so MetricSampler calls it only at
 * a spike start, when lag details are on and the world totals stay under its count cap, or once to
 * warm up.
 */
package io.github.elvato.helmsman.metrics;

import io.github.elvato.helmsman.net.Messages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** The live server: every value here is a cheap main-thread read except the
 * spike-only entity scan. */
public final class PaperServer implements MetricSampler.ServerView {
    @Override
    public int players() {
        return Bukkit.getOnlinePlayers().size();
    }

    @Override
    public int maxPlayers() {
        return Bukkit.getMaxPlayers();
    }

    @Override
    public double mspt() {
        // Average milliseconds per tick, the value LagDetector compares against its 50 ms
        // threshold.
        return Bukkit.getAverageTickTime();
    }

    @Override
    public double[] tps() {
        return Bukkit.getTPS();
    }

    @Override
    public List<Messages.WorldCounts> worlds() {
        // One entry per loaded world, in the server's order; forWire later sorts and caps them.
        return Bukkit.getWorlds().stream().map(PaperServer::counts).toList();
    }

    @Override
    public SpikeSnapshot snapshot() {
        SpikeSnapshot snap = new SpikeSnapshot();
        for (World world : Bukkit.getWorlds()) {
            String name = world.getName();
            for (Entity entity : world.getEntities()) {
                Location loc = entity.getLocation();
                // Shifting block coordinates right by 4 gives chunk coordinates, and the
                // arithmetic shift floors negatives, so block -1 falls in chunk -1, not 0.
                snap.entity(name, loc.getBlockX() >> 4, loc.getBlockZ() >> 4,
                        entity.getType().getKey().asString());
            }
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState tile : chunk.getTileEntities(false)) {
                    snap.tileEntity(tile.getType().getKey().asString());
                }
            }
        }
        return snap;
    }

    @Override
    public List<Messages.PluginInfo> plugins() {
        Plugin[] loaded = Bukkit.getPluginManager().getPlugins();
        // Names and versions go out uncapped here; SpikeSnapshot.details and installed cut them to
        // the wire limits.
        return Arrays.stream(loaded)
                .map(Plugin::getPluginMeta)
                .map(meta -> new Messages.PluginInfo(meta.getName(), meta.getVersion()))
                .toList();
    }

    @Override
    public Map<String, String> ownerNames() {
        Map<String, String> names = new HashMap<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            // Keyed by classloader name; unnamed loaders are skipped.
            String loader = plugin.getClass().getClassLoader().getName();
            if (loader != null) {
                // A later plugin that shares a loader name replaces the earlier one, and
                // StackProfile.name looks owners up here before falling back to the jar file name.
                names.put(loader, plugin.getName());
            }
        }
        return names;
    }

    @Override
    public int viewDistance() {
        return Bukkit.getViewDistance();
    }

    @Override
    public int simulationDistance() {
        return Bukkit.getSimulationDistance();
    }

    private static Messages.WorldCounts counts(World world) {
        return new Messages.WorldCounts(
                world.getName(),
                world.getEntityCount(),
                world.getChunkCount(),
                world.getTileEntityCount(),
                world.getTickableTileEntityCount());
    }
}
