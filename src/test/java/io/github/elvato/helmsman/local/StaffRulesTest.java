/*
 * Seeds audit_logs, staff and player_sessions with raw SQL and checks StaffRoutes.activity for a
 * one-day window. For each member it checks the counts of kick, ban, mute and warn, the risky
 * total, play time and last activity. Rows sit just inside and just outside the window edges, so
 * each counting rule is pinned by one row.
 */
package io.github.elvato.helmsman.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.elvato.helmsman.store.Store;

import java.nio.file.Path;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaffRulesTest {

    /**
     * Window start in milliseconds; NOW is 86,400,000 ms, one day, later.
     */
    private static final long SINCE = 1_000_000_000L;
    private static final long NOW = SINCE + 86_400_000L;

    /**
     * Builds the INSERT by concatenation from the test's own constant values.
     */
    private static String audit(String actor, long at, String action, String outcome, String params) {
        return "INSERT INTO audit_logs (created_at, actor_id, action, params, outcome) VALUES ("
                + at + ", '" + actor + "', '" + action + "', '" + params + "', '" + outcome + "')";
    }

    @Test
    void activityCountsWhatTheRulesCountInsideTheWindow(@TempDir Path dir) throws Exception {
        try (Store store = Store.open(dir.resolve("h.db"), Logger.getLogger("test"))) {
            store.write(c -> {
                try (Statement s = c.createStatement()) {
                    for (String sql : List.of(
                            "INSERT INTO staff VALUES ('a', 'Ann', 'admin', 1, 1), ('b', 'Bob', 'moderator', 2, 2),"
                                    + " ('c', 'Cy', 'viewer', 3, 3)",
                            // In-game: counted by label unless rejected; risky whatever the outcome.
                            audit("a", SINCE + 10, "ingame.command", "succeeded", "{\"command\":\"/tempban x 1d\",\"risky\":[\"ban\"]}"),
                            audit("a", SINCE + 20, "ingame.command", "rejected", "{\"command\":\"/kick x\",\"risky\":[\"kick\"]}"),
                            audit("a", SINCE + 30, "ingame.command", "succeeded", "{\"command\":\"/Essentials:Mute x\"}"),
                            audit("a", SINCE + 40, "ingame.command", "succeeded", "{\"command\":\"/tp x\"}"),
                            // Dashboard: counted only when it succeeded.
                            audit("a", SINCE + 5, "command.kick", "failed", "{}"),
                            audit("a", SINCE + 6, "punish.warn", "succeeded", "{}"),
                            // Outside the window [SINCE, NOW).
                            audit("a", SINCE - 1, "punish.mute", "succeeded", "{}"),
                            audit("a", NOW, "punish.mute", "succeeded", "{}"),
                            // Sessions are clamped to the window; an open one runs to now.
                            "INSERT INTO player_sessions (mc_uuid, joined_at, left_at) VALUES ('b', " + (SINCE - 600_000)
                                    + ", " + (SINCE + 1_800_000) + "), ('b', " + (NOW - 60_000) + ", NULL), ('b', 0, "
                                    + (SINCE - 1) + ")")) {
                        s.executeUpdate(sql);
                    }
                }
                return null;
            }).join();

            List<StaffRoutes.Activity> rows = store.read(c -> StaffRoutes.activity(c, SINCE, NOW));
            // Every staff member is returned in this order, including Cy, who did nothing.
            assertEquals(List.of("Ann", "Bob", "Cy"), rows.stream().map(a -> a.member.name()).toList());
            StaffRoutes.Activity ann = rows.get(0);
            // For Ann, the tempban counts as ban by its label, the namespaced mute label counts as
            // mute, and the succeeded warn counts as warn. tp counts for nothing, and the rejected
            // kick and the failed dashboard kick are not counted. Both outer mutes fall outside
            // [SINCE, NOW), and all four keys are present even at zero.
            assertEquals("{kick=0, ban=1, mute=1, warn=1}", ann.counts.toString());
            // Both entries with a risky list count, the rejected one included.
            assertEquals(2, ann.risky);
            // The NOW entry lies outside the window, so Ann's last activity is her latest entry
            // inside it.
            assertEquals(SINCE + 40, ann.lastActiveAt);
            StaffRoutes.Activity bob = rows.get(1);
            // The first session is clamped to start at SINCE, 1,800,000 ms, and the open one runs
            // from NOW minus 60,000 to NOW, 60,000 ms. The third ends before SINCE, so the total
            // is 1,860,000 ms, 1,860 seconds.
            assertEquals(1_860, bob.playSeconds);
            // An open session makes the last activity NOW.
            assertEquals(NOW, bob.lastActiveAt);
            assertEquals("{kick=0, ban=0, mute=0, warn=0}", rows.get(2).counts.toString());
            // No activity leaves the timestamp null rather than zero.
            assertNull(rows.get(2).lastActiveAt);
        }
    }
}
