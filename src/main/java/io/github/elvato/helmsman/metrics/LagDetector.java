package io.github.elvato.helmsman.metrics;

/**
 * Edge-detects lag spikes from the main-thread MSPT. A spike starts only after
 * a streak of slow samples, so a single slow tick never fires. Once started it
 * ends on the first fast sample or when it reaches the maximum duration, and a
 * cooldown then keeps a lingering tail from instantly re-arming.
 */
final class LagDetector {
    static final double THRESHOLD_MSPT = 50; // the 50ms/tick budget
    // Consecutive slow samples required before a spike is declared: one GC
    // pause lasts a single slow tick, a genuine spike outlasts it.
    static final long TRIGGER_SAMPLES = 3;
    static final long MAX_DURATION_MS = 60_000; // a spike is closed after this long even if still slow
    // No new spike within this window of a previous one ending.
    static final long COOLDOWN_MS = 60_000;

    // What, if anything, happened on a sample.
    enum Step {
        NONE,
        STARTED,
        ENDED
    }

    record Spike(long durationMs, double peakMspt, double avgMspt) {
    }

    private int streak; // consecutive slow samples
    private long streakStartedAt;
    /**
     * MIN_VALUE means the very first sample is never inside a cooldown.
     */
    private long cooldownUntil = Long.MIN_VALUE;
    private boolean active;
    private double peak;
    private double sum;
    private int count;
    private Spike last;

    /** Feeds one sample and reports whether a spike started, ended, or neither. */
    Step observe(long nowMs, double mspt) {
        boolean slow = mspt > THRESHOLD_MSPT;
        if (active) {
            if (slow) {
                accumulate(mspt);
            }
            // A spike stays open while samples are slow, until it has lasted MAX_DURATION_MS from
            // the first slow sample of its streak. A closing fast sample is not counted in the
            // statistics; a slow sample that hits the limit is.
            if (slow && nowMs - streakStartedAt < MAX_DURATION_MS) {
                return Step.NONE;
            }
            // Duration counts from the first slow sample, not from confirmation. Slow samples at
            // 0, 1000 and 2000 followed by a fast one at 5000 give 5000 ms. Count is at least
            // TRIGGER_SAMPLES here, so the average never divides by zero.
            last = new Spike(nowMs - streakStartedAt, peak, sum / count);
            active = false;
            streak = 0;
            cooldownUntil = nowMs + COOLDOWN_MS;
            return Step.ENDED;
        }
        // A slow sample during the cooldown falls through and resets the streak, so a new streak
        // only starts once the cooldown is over.
        if (slow && nowMs >= cooldownUntil) {
            // The first slow sample of a streak resets the statistics left over from the previous
            // spike.
            if (streak == 0) {
                streakStartedAt = nowMs;
                peak = 0;
                sum = 0;
                count = 0;
            }
            streak++;
            accumulate(mspt);
            // The spike is confirmed on the TRIGGER_SAMPLES-th slow sample; the
            // samples of the streak so far already count toward its statistics.
            if (streak >= TRIGGER_SAMPLES) {
                active = true;
                return Step.STARTED;
            }
            return Step.NONE;
        }
        streak = 0;
        return Step.NONE;
    }

    /** True when the detector holds no state worth keeping: no open spike, no
     * partial streak. The sampler uses it to discard profiled stacks while calm. */
    boolean idle() {
        return !active && streak == 0;
    }

    Spike lastSpike() {
        return last;
    }

    private void accumulate(double mspt) {
        peak = Math.max(peak, mspt);
        sum += mspt;
        count++;
    }
}
