package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Set;

/**
 * Per-minute aggregates of server metrics, and the history read back from them.
 *
 * <p>A bucket keeps sums for the averages alongside the minimum and maximum
 * values, so short spikes are not lost in the averages.
 */
final class MetricMinutes {

    /** Bucket widths, in minutes. */
    static final Set<Integer> BUCKETS = Set.of(1, 5, 15, 60);

    static final long MINUTE_MILLIS = 60_000;

    /** The minute a moment falls into, named by that minute's start. */
    static long minuteOf(long millis) {
        // Rounds down, negatives included. For example, 125_000 becomes 120_000 and -1 becomes
        // -60_000.
        return millis - Math.floorMod(millis, MINUTE_MILLIS);
    }

    /** One minute of samples: sums for the averages, and the extremes. */
    static final class Bucket {
        final long minute;
        int samples;
        double tpsSum;
        /**
         * Starts at infinity so the first sample sets the minimum.
         */
        double tpsMin = Double.POSITIVE_INFINITY;
        double msptSum;
        double msptMax;
        long ramUsedMaxMb;
        long ramMaxMb;
        int playersMax;

        Bucket(long minute) {
            this.minute = minute;
        }

        void add(double tps, double mspt, long ramUsedMb, long ramMaxMb, int players) {
            samples++;
            tpsSum += tps;
            tpsMin = Math.min(tpsMin, tps);
            msptSum += mspt;
            msptMax = Math.max(msptMax, mspt);
            ramUsedMaxMb = Math.max(ramUsedMaxMb, ramUsedMb);
            this.ramMaxMb = Math.max(this.ramMaxMb, ramMaxMb);
            playersMax = Math.max(playersMax, players);
        }
    }

    private MetricMinutes() {}

    /** Writes a minute, merging it into any row already stored for that minute. */
    static void save(Connection c, Bucket b) throws SQLException {
        // Sums add up and extremes combine, so a minute may be saved in parts. Each save must
        // carry only samples not saved before, or they are counted twice.
        try (var s = c.prepareStatement("""
                INSERT INTO metric_minutes (minute, samples, tps_sum, tps_min, mspt_sum, mspt_max,
                                            ram_used_max_mb, ram_max_mb, players_max)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT (minute) DO UPDATE SET
                    samples = samples + excluded.samples,
                    tps_sum = tps_sum + excluded.tps_sum,
                    tps_min = min(tps_min, excluded.tps_min),
                    mspt_sum = mspt_sum + excluded.mspt_sum,
                    mspt_max = max(mspt_max, excluded.mspt_max),
                    ram_used_max_mb = max(ram_used_max_mb, excluded.ram_used_max_mb),
                    ram_max_mb = max(ram_max_mb, excluded.ram_max_mb),
                    players_max = max(players_max, excluded.players_max)""")) {
            s.setLong(1, b.minute);
            s.setInt(2, b.samples);
            s.setDouble(3, b.tpsSum);
            s.setDouble(4, b.tpsMin);
            s.setDouble(5, b.msptSum);
            s.setDouble(6, b.msptMax);
            s.setLong(7, b.ramUsedMaxMb);
            s.setLong(8, b.ramMaxMb);
            s.setInt(9, b.playersMax);
            s.executeUpdate();
        }
    }

    /**
     * The history since a moment, grouped into buckets of the given width: the
     * extremes kept, and averages taken over all samples in the bucket.
     */
    static JsonArray history(Connection c, long since, int bucketMinutes) throws SQLException {
        // The multiplication is done in long. For example, a width of 15 gives a span of 900_000.
        long span = bucketMinutes * MINUTE_MILLIS;
        var out = new JsonArray();
        try (var s = c.prepareStatement("""
                SELECT (minute / ?) * ? AS start, sum(samples), sum(tps_sum), min(tps_min), sum(mspt_sum),
                       max(mspt_max), max(ram_used_max_mb), max(ram_max_mb), max(players_max)
                FROM metric_minutes WHERE minute >= ? GROUP BY start ORDER BY start""")) {
            s.setLong(1, span);
            s.setLong(2, span);
            s.setLong(3, since);
            try (var r = s.executeQuery()) {
                while (r.next()) {
                    long samples = r.getLong(2);
                    var point = new JsonObject();
                    point.addProperty("minute", Instant.ofEpochMilli(r.getLong(1)).toString());
                    // Averages are weighted by samples across the bucket, not averages of
                    // per-minute averages.
                    point.addProperty("tps_avg", r.getDouble(3) / samples);
                    point.addProperty("tps_min", r.getDouble(4));
                    point.addProperty("mspt_avg", r.getDouble(5) / samples);
                    point.addProperty("mspt_max", r.getDouble(6));
                    point.addProperty("ram_used_max_mb", r.getLong(7));
                    point.addProperty("ram_max_mb", r.getLong(8));
                    point.addProperty("players_max", r.getInt(9));
                    out.add(point);
                }
            }
        }
        return out;
    }

    /** Deletes the minutes before the cutoff. */
    static void purge(Connection c, long cutoff) throws SQLException {
        // A minute is kept or dropped whole, by its start time.
        try (var s = c.prepareStatement("DELETE FROM metric_minutes WHERE minute < ?")) {
            s.setLong(1, cutoff);
            s.executeUpdate();
        }
    }
}
