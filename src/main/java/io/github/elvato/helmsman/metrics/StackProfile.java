package io.github.elvato.helmsman.metrics;

import io.github.elvato.helmsman.net.Messages;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Aggregates a spike's sampled stacks into plugin and method tables, and
 * blames every sample on one of them. Not thread-safe on its own;
 * {@link TickProfiler} guards access with its monitor.
 */
final class StackProfile {
    /** Only the heaviest plugins travel home; the long tail is noise. */
    static final int TOP_PLUGINS = 10;

    /** How many of the busiest methods are reported. */
    static final int TOP_METHODS = 15;

    /** Label cap for method names, like SpikeSnapshot.MAX_LABEL. */
    static final int MAX_METHOD = 200;

    /** Who owns a sample up to method level: {@code owner} is null for the host. */
    record Frame(String owner, String method) {
    }

    /**
     * The default classifier: a frame belongs to the classloader named after
     * a jar, or to the host (null) when its loader name does not end in ".jar".
     */
    static final Function<StackTraceElement, String> JAR_LOADER = frame -> {
        String loader = frame.getClassLoaderName();
        // Only a loader named like "x.jar" counts as an owner. Null and other loader names fall to
        // the host.
        return loader != null && loader.endsWith(".jar") ? loader : null;
    };

    private final Function<StackTraceElement, String> owner;
    private final Map<String, Integer> byOwner = new HashMap<>();
    private final Map<Frame, Integer> byMethod = new HashMap<>();
    private int samples;
    private int ticks;
    private int serverSamples;

    /** Defaults to the jar-loader classifier. */
    StackProfile() {
        this(JAR_LOADER);
    }

    StackProfile(Function<StackTraceElement, String> owner) {
        this.owner = owner;
    }

    /** Folds one stack in. {@code newTick} marks the first sample of its tick. */
    void add(StackTraceElement[] stack, boolean newTick) {
        // An empty stack is dropped entirely. It adds no sample and no tick, and blame() needs at
        // least one frame.
        if (stack.length == 0) {
            return;
        }
        if (newTick) {
            // ticks counts distinct slow ticks that contributed at least one sample.
            ticks++;
        }
        samples++;

        Frame frame = blame(stack, owner);
        // Host samples are counted apart and kept out of the plugin table. They still reach the
        // method table, with a null owner.
        if (frame.owner() == null) {
            serverSamples++;
        } else {
            byOwner.merge(frame.owner(), 1, Integer::sum);
        }
        byMethod.merge(frame, 1, Integer::sum);
    }

    /** Whether anything was captured, so empty buffers send nothing. */
    boolean isEmpty() {
        return samples == 0;
    }

    /** {@link #blame(StackTraceElement[], Function)} with the jar-loader classifier. */
    static Frame blame(StackTraceElement[] stack) {
        return blame(stack, JAR_LOADER);
    }

    /**
     * Blames the first frame, from the top, that the classifier assigns to an
     * owner. Without one the host is blamed, at the first frame outside a named
     * module, or at the top frame when every frame is in a named module.
     */
    static Frame blame(StackTraceElement[] stack, Function<StackTraceElement, String> owner) {
        // The topmost plugin frame wins, even when host frames sit above it.
        for (StackTraceElement frame : stack) {
            String plugin = owner.apply(frame);
            if (plugin != null) {
                return new Frame(plugin, method(frame));
            }
        }
        // Frames in named modules, such as the JDK's own, are skipped so the host is blamed at
        // code outside them.
        for (StackTraceElement frame : stack) {
            if (frame.getModuleName() == null) {
                return new Frame(null, method(frame));
            }
        }
        // This fallback needs a non-empty stack; an empty one fails here.
        return new Frame(null, method(stack[0]));
    }

    /** The wire-ready crop, with owners resolved to plugin names where known. */
    Messages.LagProfile profile(Map<String, String> pluginByLoader, int intervalMs) {
        // Only plugin owners are ranked here; host time travels separately as serverSamples.
        List<Messages.PluginTime> plugins = byOwner.entrySet().stream()
                .sorted(busiest())
                .limit(TOP_PLUGINS)
                .map(entry -> new Messages.PluginTime(
                        SpikeSnapshot.cut(name(entry.getKey(), pluginByLoader)),
                        entry.getValue()))
                .toList();
        // Ties in the method ranking are broken by method name only.
        List<Messages.MethodTime> methods = byMethod.entrySet().stream()
                .sorted(Map.Entry.<Frame, Integer>comparingByValue()
                        .reversed()
                        .thenComparing(entry -> entry.getKey().method()))
                .limit(TOP_METHODS)
                .map(entry -> new Messages.MethodTime(
                        entry.getKey().owner() == null
                                ? null
                                : SpikeSnapshot.cut(name(entry.getKey().owner(), pluginByLoader)),
                        SpikeSnapshot.cut(entry.getKey().method(), MAX_METHOD),
                        entry.getValue()))
                .toList();
        // samples, ticks and serverSamples cover everything captured, not just the cropped tables.
        return new Messages.LagProfile(samples, ticks, intervalMs, serverSamples, plugins, methods);
    }

    // Busiest first, loader value breaking ties so the ordering is stable.
    private static Comparator<Map.Entry<String, Integer>> busiest() {
        return Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey());
    }

    /** The plugin's name when its classloader was registered, else the loader
     * name without a trailing ".jar". */
    private static String name(String owner, Map<String, String> pluginByLoader) {
        String named = pluginByLoader.get(owner);
        if (named != null) {
            return named;
        }
        // Without a registered plugin name, "Foo.jar" is reported as "Foo".
        return owner.endsWith(".jar") ? owner.substring(0, owner.length() - ".jar".length()) : owner;
    }

    private static String method(StackTraceElement frame) {
        return frame.getClassName() + "." + frame.getMethodName();
    }
}
