package io.github.elvato.helmsman.metrics;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Paper's tick callbacks bracket the tick with timestamps; a daemon thread
 * samples the main thread's stack every {@link #INTERVAL_MS} whenever the
 * bracket has lasted longer than {@link #SLOW_TICK_MS}. The profiler only ever
 * reads the thread: no injection, no bytecode rewriting, just
 * {@link Thread#getStackTrace()}.
 */
public final class TickProfiler {
    /** Ticks running longer than this are sampled; shorter ones are not. */
    static final long SLOW_TICK_MS = 50;

    /** Sampling interval while a tick runs slow. */
    public static final int INTERVAL_MS = 5;

    /**
     * The profiled thread is the one constructing this object, so construction must happen on the
     * main thread.
     */
    private final Thread main = Thread.currentThread();
    private final Logger log;
    private final Function<StackTraceElement, String> owner;

    /** Volatile write on the main thread per tick; read by the sampler. */
    private volatile long tickStart;
    private Thread sampler;

    // Guarded by this object's monitor: the sampler thread adds to it while
    // the main thread takes or clears it.
    private StackProfile profile;

    public TickProfiler(Logger log) {
        this(log, StackProfile.JAR_LOADER);
    }

    public TickProfiler(Logger log, Function<StackTraceElement, String> owner) {
        this.log = log;
        this.owner = owner;
        this.profile = new StackProfile(owner);
    }

    public void tickStarted() {
        tickStart = System.nanoTime();
    }

    public void tickEnded() {
        // 0 means no tick is running. The sampler treats it as nothing to sample.
        tickStart = 0;
    }

    public void start() {
        if (sampler == null) {
            sampler = Thread.ofPlatform()
                    .daemon()
                    .name("Helmsman profiler")
                    .start(this::sample);
        }
    }

    public void stop() {
        if (sampler != null) {
            // Interrupting wakes parkNanos, and the loop exits on the interrupt flag.
            sampler.interrupt();
            sampler = null;
        }
        tickStart = 0;
        // Stacks left from before stop are discarded, so a later take() cannot return them.
        clear();
    }

    /** Hands over the collected profile and starts a fresh one. */
    synchronized StackProfile take() {
        StackProfile taken = profile;
        // The swap happens under the monitor, so the sampler never adds to a profile after it has
        // been handed over.
        profile = new StackProfile(owner);
        return taken;
    }

    /** Discards the collected stacks. */
    synchronized void clear() {
        if (!profile.isEmpty()) {
            profile = new StackProfile(owner);
        }
    }

    private void sample() {
        // 50 ms is 50,000,000 ns and 5 ms is 5,000,000 ns. A 100 ms tick is sampled roughly every
        // 5 ms after its first 50 ms, about 10 samples.
        long under = TimeUnit.MILLISECONDS.toNanos(SLOW_TICK_MS);
        long interval = TimeUnit.MILLISECONDS.toNanos(INTERVAL_MS);
        long open = 0; // identifies the last sampled tick across wakeups
        // The loop re-checks its condition on every wakeup, so spurious
        // returns from parkNanos are harmless.
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // tickStart is read once so the threshold test and the re-check compare the same
                // stamp.
                long start = tickStart;
                if (start != 0 && System.nanoTime() - start > under) {
                    StackTraceElement[] stack = main.getStackTrace();
                    // Re-check: the main thread may have finished the tick while we
                    // walked its stack, and stale frames must not be charged.
                    if (tickStart == start) {
                        // A tick is identified by its start stamp. A stamp different from the last
                        // sampled one marks a new tick.
                        boolean newTick = start != open;
                        open = start;
                        // Only the add is locked, not the stack walk, so take() and clear() on the
                        // main thread do not wait for a walk. The stamp is checked again under the
                        // lock, so a stack walked before stop() is not added after its clear().
                        synchronized (this) {
                            if (tickStart == start) profile.add(stack, newTick);
                        }
                    }
                }
                LockSupport.parkNanos(interval);
            }
        } catch (RuntimeException e) {
            // A sampler that cannot read the main thread stops here instead of
            // taking anything else down with it.
            log.warning("Lag profiler stopped: " + e);
        }
    }
}
