package io.github.elvato.helmsman.metrics;

import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.net.Sender;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Samples the server's metrics (ticks per second, MSPT, heap, and player
 * counts), tracks lag spikes, and hands the resulting messages to the
 * {@link Sender} as suppliers.
 */
public final class MetricSampler implements Runnable {
    /** Empty servers still get a sample every so often so the panel sees the server is alive. */
    static final int IDLE_SEND_EVERY = 10;

    private static final long MB = 1024 * 1024;

    /** Per-world breakdown cap for the wire. */
    static final int MAX_WORLDS = 64;

    /** Installed-plugin cap, like {@link #MAX_WORLDS}. */
    static final int MAX_INSTALLED = 500;

    /** Entity and chunk totals up to which the full spike snapshot runs on the
     * main thread; above either, a spike reports an empty snapshot. */
    static final int MAX_DETAIL_COUNT = 20_000;

    private final Sender connection;
    private final TickProfiler profiler;
    private final ServerView server;
    private final LagDetector detector = new LagDetector();

    /** The warm-up snapshot runs only on a sample below this MSPT. */
    static final double WARM_UP_MAX_MSPT = 20;

    private int idleSamples;
    private long lastSampleAt;

    /** The server-facing values the sampler reads, behind an interface so the
     * sampling loop is testable without a live server. */
    public interface ServerView {
        int players();

        int maxPlayers();

        double mspt();

        double[] tps();

        List<Messages.WorldCounts> worlds();

        SpikeSnapshot snapshot();

        List<Messages.PluginInfo> plugins();

        Map<String, String> ownerNames();

        int viewDistance();

        int simulationDistance();
    }

    private boolean warmedUp;
    // Whether to capture spike contents (snapshot and plugin list).
    private volatile boolean lagDetails = true;

    public MetricSampler(Sender connection, TickProfiler profiler, ServerView server) {
        this.connection = connection;
        this.profiler = profiler;
        this.server = server;
    }

    @Override
    public void run() {
        int players = server.players();
        int maxPlayers = server.maxPlayers();
        // Paper's average tick time.
        double mspt = server.mspt();

        // The gap since the last sample, measured from our own clock rather than
        // a fixed interval. 0 marks the very first snapshot for the panel.
        long now = System.currentTimeMillis();
        long sampleMs = sampleGap(lastSampleAt, now);
        lastSampleAt = now;

        // Spikes are detected on every run, before the idle throttle, so an empty server that
        // skips its metrics send still tracks lag.
        LagDetector.Step spike = detector.observe(now, mspt);
        switch (spike) {
            case STARTED -> {
                // Spike details are captured when the spike starts and kept in fields until ENDED
                // reads them.
                spikeWorlds = server.worlds();
                // Whether the scan is affordable is decided from this start-time world list. When
                // it is not, the empty snapshot still produces details, with counted false.
                spikeCounted = affordable(spikeWorlds);
                // With lag details off, both the snapshot and the plugin list are null, and the
                // spike is sent without details.
                spikeSnapshot = lagDetails
                        ? (spikeCounted ? server.snapshot() : new SpikeSnapshot())
                        : null;
                spikePlugins = lagDetails ? server.plugins() : null;
                spikePlayers = players;
                // This is the GC time baseline. The spike reports the collection time that
                // accumulated until it ended.
                spikeGcStart = gcMillis();
            }
            // take() must come before the idle check below. Once ENDED is returned the detector is
            // idle, and clear() would otherwise throw away this spike's stacks.
            case ENDED -> sendSpike(detector.lastSpike(), gcMillis() - spikeGcStart, profiler.take());
            // The warm-up is only tried on a sample where no spike starts or ends.
            case NONE -> warmUp(mspt);
        }

        // Profiled stacks are only useful next to a spike, so clear the stacks
        // gathered across a calm stretch instead of buffering them forever.
        if (detector.idle()) {
            profiler.clear();
        }

        // The throttle runs after detection, so skipped samples still feed the detector.
        if (!shouldSend(players)) {
            return;
        }

        double[] tps = server.tps();
        Runtime rt = Runtime.getRuntime();
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / MB;
        long maxMb = rt.maxMemory() / MB;

        connection.send("metrics", () -> Messages.metrics(tps, mspt, usedMb, maxMb, players, maxPlayers, sampleMs));
    }

    /** Turns the lag-details capture on or off. */
    public void setLagDetails(boolean enabled) {
        lagDetails = enabled;
    }

    /**
     * Milliseconds since the previous sample. 0 marks the very first snapshot,
     * which has no previous sample to measure from; negative spans (a backward
     * clock step) clamp to 0 as well.
     */
    static long sampleGap(long lastSampleMs, long nowMs) {
        // lastSampleAt starts at 0, so the first run reports a gap of 0.
        return lastSampleMs == 0 ? 0 : Math.max(0, nowMs - lastSampleMs);
    }

    /**
     * Whether the full entity scan is affordable: both the entity total and the
     * loaded chunk total must stay within {@link #MAX_DETAIL_COUNT}.
     */
    static boolean affordable(List<Messages.WorldCounts> worlds) {
        // The totals are longs so that summing many worlds cannot overflow an int.
        long entities = 0;
        long chunks = 0;
        for (Messages.WorldCounts world : worlds) {
            entities += world.entities();
            chunks += world.chunks();
        }
        return entities <= MAX_DETAIL_COUNT && chunks <= MAX_DETAIL_COUNT;
    }

    /**
     * The idle throttle, factored out so it can be tested without a live server.
     * Samples every tick with players; only every Nth tick with an empty server.
     */
    boolean shouldSend(int players) {
        if (players > 0) {
            idleSamples = 0;
            return true;
        }
        // The first empty-server sample sends (0), then every 10th (10, 20, ...). A sample with
        // players resets the counter, so the next empty sample sends again.
        return idleSamples++ % IDLE_SEND_EVERY == 0;
    }

    // Details of the spike being tracked, captured at its start.
    private List<Messages.WorldCounts> spikeWorlds;
    private SpikeSnapshot spikeSnapshot;
    private boolean spikeCounted;
    private List<Messages.PluginInfo> spikePlugins;
    private int spikePlayers;
    private long spikeGcStart;

    private void sendSpike(LagDetector.Spike spike, long gcMs, StackProfile profile) {
        // The spike fields are copied into locals so the supplier captures this spike's values. A
        // later STARTED overwriting the fields cannot change them.
        List<Messages.WorldCounts> worlds = spikeWorlds;
        SpikeSnapshot snap = spikeSnapshot;
        List<Messages.PluginInfo> plugins = spikePlugins;
        int players = spikePlayers;
        boolean counted = spikeCounted;
        // The distances and uptime are read when the spike ends, not when it starts.
        int view = server.viewDistance();
        int simulation = server.simulationDistance();
        long uptimeSeconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
        // Loader-to-plugin names are only needed when stacks were sampled.
        Map<String, String> owners = profile.isEmpty() ? Map.of() : server.ownerNames();
        connection.send("lag.spike", () -> Messages.lagSpike(
                spike.durationMs(),
                spike.peakMspt(),
                spike.avgMspt(),
                players,
                Math.max(0, gcMs),
                forWire(worlds),
                snap == null ? null : snap.details(plugins, view, simulation, uptimeSeconds, counted),
                profile.isEmpty() ? null : profile.profile(owners, TickProfiler.INTERVAL_MS)));
    }

    /**
     * Runs the snapshot path once, discarding the result, on the first sample
     * below {@link #WARM_UP_MAX_MSPT} while lag details are on.
     */
    private void warmUp(double mspt) {
        // The warm-up runs at most once. While lag details are off it is postponed, not skipped.
        if (!warmedUp && lagDetails && mspt < WARM_UP_MAX_MSPT) {
            warmedUp = true;
            server.snapshot().details(server.plugins(), 0, 0, 0, true);
        }
    }

    /** Installed plugins as sent to the node, names clamped to the wire caps. */
    public static List<Messages.PluginInfo> installed(List<Messages.PluginInfo> plugins) {
        // The list is capped before the labels are cut. Names beyond MAX_INSTALLED are never
        // looked at.
        return plugins.stream()
                .limit(MAX_INSTALLED)
                .map(plugin -> new Messages.PluginInfo(
                        SpikeSnapshot.cut(plugin.name()),
                        SpikeSnapshot.cut(plugin.version())))
                .toList();
    }

    /** Breakdowns as sent to the node: busiest first, clamped to the wire caps. */
    static List<Messages.WorldCounts> forWire(List<Messages.WorldCounts> worlds) {
        // Sorting before limit keeps the MAX_WORLDS busiest worlds by entity count.
        return worlds.stream()
                .sorted(Comparator.comparingInt(Messages.WorldCounts::entities).reversed())
                .limit(MAX_WORLDS)
                .map(world -> new Messages.WorldCounts(
                        SpikeSnapshot.cut(world.name()),
                        world.entities(),
                        world.chunks(),
                        world.tileEntities(),
                        world.tickable()))
                .toList();
    }

    // Summed across all collectors; a collector that cannot report (-1) counts as 0.
    private static long gcMillis() {
        long total = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // A collector reporting -1 would otherwise lower the total and could make the spike's
            // GC delta negative.
            total += Math.max(0, gc.getCollectionTime());
        }
        return total;
    }
}
