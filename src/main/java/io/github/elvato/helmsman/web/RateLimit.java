package io.github.elvato.helmsman.web;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** At most {@code limit} allowed attempts per key within any window of {@code windowMillis}. */
public final class RateLimit {

    private final int limit;
    private final long windowMillis;
    private final LongSupplier clock;
    /** Times of the allowed attempts still inside the window, oldest first. */
    private final Map<String, Deque<Long>> attempts = new HashMap<>();

    public RateLimit(int limit, long windowMillis, LongSupplier clock) {
        this.limit = limit;
        this.windowMillis = windowMillis;
        this.clock = clock;
    }

    /** Counts an attempt for the key; false once the key has used up its limit in the window. */
    public synchronized boolean allow(String key) {
        long now = clock.getAsLong();
        // Expired attempts are dropped, and keys left with none are forgotten.
        attempts.values().removeIf(times -> {
            while (!times.isEmpty() && times.peekFirst() <= now - windowMillis) {
                times.pollFirst();
            }
            return times.isEmpty();
        });
        Deque<Long> times = attempts.computeIfAbsent(key, k -> new ArrayDeque<>());
        if (times.size() >= limit) {
            return false;
        }
        times.addLast(now);
        return true;
    }
}
