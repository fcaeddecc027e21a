package io.github.elvato.helmsman.metrics;

import io.github.elvato.helmsman.net.Messages;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A spike-moment view of the server's heavy hitters: which entity and tile
 * entity types dominate, and which chunks are hottest. Counts come from one
 * full-entity scan executed on the main thread; this class only aggregates.
 */
final class SpikeSnapshot {
    /** How many types to report per category; the long tail is noise in a spike moment. */
    static final int TOP_TYPES = 10;

    /** How many chunks to report; the hottest few carry the story. */
    static final int TOP_CHUNKS = 5;

    // Cap on the plugin list copied into the details.
    static final int MAX_PLUGINS = 200;

    // Cap, in code points, on every label put into the details.
    static final int MAX_LABEL = 64;

    /**
     * The record's equality groups entities by world and chunk.
     */
    private record ChunkKey(String world, int x, int z) {
    }

    private final Map<String, Integer> entityTypes = new HashMap<>();
    private final Map<String, Integer> tileTypes = new HashMap<>();
    private final Map<ChunkKey, Map<String, Integer>> chunks = new HashMap<>();

    /** Adds one entity at the given chunk coordinates. */
    void entity(String world, int chunkX, int chunkZ, String type) {
        entityTypes.merge(type, 1, Integer::sum);
        chunks.computeIfAbsent(new ChunkKey(world, chunkX, chunkZ), key -> new HashMap<>())
                .merge(type, 1, Integer::sum);
    }

    /** Adds one tile entity. */
    void tileEntity(String type) {
        tileTypes.merge(type, 1, Integer::sum);
    }

    /**
     * Renders the capped, wire-ready details: the top entity and tile entity
     * types, the hottest chunks with their most common entity type, and the
     * plugin list. {@code counted} is passed through to tell the panel whether
     * the full scan ran.
     */
    Messages.LagDetails details(
            List<Messages.PluginInfo> plugins,
            int viewDistance,
            int simulationDistance,
            long uptimeSeconds,
            boolean counted) {
        // Every chunk map is created with at least one entry, so top(..., 1).getFirst() always has
        // an element.
        List<Messages.HotChunk> hot = chunks.entrySet().stream()
                .map(entry -> new Messages.HotChunk(
                        cut(entry.getKey().world()),
                        entry.getKey().x(),
                        entry.getKey().z(),
                        sum(entry.getValue()),
                        cut(top(entry.getValue(), 1).getFirst().type())))
                .sorted(Comparator.comparingInt(Messages.HotChunk::entities).reversed())
                .limit(TOP_CHUNKS)
                .toList();

        List<Messages.PluginInfo> named = plugins.stream()
                .limit(MAX_PLUGINS)
                .map(plugin -> new Messages.PluginInfo(cut(plugin.name()), cut(plugin.version())))
                .toList();

        return new Messages.LagDetails(
                top(entityTypes, TOP_TYPES),
                top(tileTypes, TOP_TYPES),
                hot,
                named,
                viewDistance,
                simulationDistance,
                Math.max(0, uptimeSeconds),
                counted);
    }

    /** Top types by count, ties broken by name so the ordering is stable run to run. */
    static List<Messages.TypeCount> top(Map<String, Integer> counts, int limit) {
        // Counts descend and names ascend on ties. With {a=3, b=3, c=5} and limit 2, the result is
        // c then a.
        return counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue()
                        .reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(limit)
                .map(entry -> new Messages.TypeCount(cut(entry.getKey()), entry.getValue()))
                .toList();
    }

    /** Caps a label and maps a null or empty one to a placeholder. */
    static String cut(String label) {
        return cut(label, MAX_LABEL);
    }

    // Cut by code point so a label truncated at the cap can never end in a lone
    // surrogate.
    static String cut(String label, int max) {
        if (label == null || label.isEmpty()) {
            // Null and empty labels both become "?", so the details never carry a blank label.
            return "?";
        }
        // length() counts chars, not code points. A label of 64 emoji is 128 chars and is still
        // within the cap.
        if (label.codePointCount(0, label.length()) <= max) {
            return label;
        }
        // offsetByCodePoints finds the char index after max code points. For 70 emoji and a cap of
        // 64, the first 128 chars are kept.
        return label.substring(0, label.offsetByCodePoints(0, max));
    }

    private static int sum(Map<String, Integer> counts) {
        return counts.values().stream().mapToInt(Integer::intValue).sum();
    }
}
