/*
 * Checks that joins and quits are written to the plugin's SQLite database, helmsman.db in the data
 * folder, and appear in player profiles. It also checks that a login from an address shared with a
 * banned account writes a ban-evasion audit entry. The test reads tables directly through first
 * and queries the dashboard API with the owner's session. Reads that depend on an event just fired
 * are polled with Running.await.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.ban.BanListType;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerTrackingTest {

    /** The first column of the query's first row, or null. */
    static String first(Path dir, String sql) {
        // Each call opens its own connection, so it sees whatever the plugin has committed by
        // then.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("helmsman.db"));
             ResultSet r = c.createStatement().executeQuery(sql)) {
            // Only the first row is read; a query with no rows gives null, which await treats as
            // not ready yet.
            return r.next() ? r.getString(1) : null;
        } catch (Exception e) {
            // Checked exceptions are wrapped so the helper can be used inside an await Supplier.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void joinsRecordSessionsAndASharedAddressWithABannedAccountIsAudited(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            String server = owner.get("/api/servers").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
            UUID alex = run.server.join("Alex", "10.0.0.5", false).getUniqueId();
            UUID bob = run.server.join("Bob", "10.0.0.5", false).getUniqueId();
            run.server.quit("Bob");
            // left_at stays null until the quit is stored, so this polls until Bob's session is
            // closed.
            assertNotNull(Running.await(() -> first(dir, "SELECT left_at FROM player_sessions WHERE mc_uuid = '" + bob + "'")));
            assertEquals("10.0.0.5", first(dir, "SELECT ip FROM player_sessions WHERE mc_uuid = '" + alex + "'"));
            assertEquals("Bob", first(dir, "SELECT name FROM player_names WHERE mc_uuid = '" + bob + "'"));
            String profiles = "/api/servers/" + server + "/players/";
            assertTrue(owner.get(profiles + alex).getAsJsonObject().get("online").getAsBoolean());
            assertFalse(owner.get(profiles + bob).getAsJsonObject().get("online").getAsBoolean());
            // At this point no account is banned, so sharing an address alone writes no evasion
            // entry.
            assertEquals(null, first(dir, "SELECT id FROM audit_logs WHERE action = 'player.ban_evasion'"));

            // Bob's profile is banned through the server's ban list; Alex then quits and rejoins
            // from the same address, which runs the check on the new login.
            run.server.getBanList(BanListType.PROFILE).addBan(run.server.createProfile(bob, "Bob"), "alt", null, "test");
            run.server.quit("Alex");
            run.server.join("Alex", "10.0.0.5", false);
            String params = Running.await(() -> first(dir,
                    "SELECT params FROM audit_logs WHERE action = 'player.ban_evasion' AND target = '" + alex + "'"));
            // The params name the joining player, list no linked alts, and give shared_address as
            // 1, Bob being the only other account seen at that address.
            assertEquals("{\"mc_name\":\"Alex\",\"linked\":[],\"shared_address\":1}", params);
        }
    }
}
