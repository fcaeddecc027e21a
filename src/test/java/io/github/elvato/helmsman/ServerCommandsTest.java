/*
 * Posts ban, kick and unban commands to /api/servers/{id}/commands and checks both their effect on
 * the server and their audit trail. The server id comes from server-id.txt in the data folder.
 * Each command should write an issued row and then a result row to audit_logs, either succeeded or
 * failed, with the error kept in params. The test reads these rows in id order.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerCommandsTest {

    @Test
    void banKickAndUnbanRunOnTheServerAndAreAuditedIssuedThenDone(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            // strip removes surrounding whitespace, such as a trailing newline, from the stored
            // id.
            String commands = "/api/servers/" + Files.readString(dir.resolve("server-id.txt")).strip() + "/commands";
            String alex = "\"target_uuid\":\"" + run.server.join("Alex", "127.0.0.1", false).getUniqueId() + "\"";

            // The ban answers with a command_id; both of its audit rows must carry it.
            String id = owner.json(200, "POST", commands, "{\"action\":\"ban\"," + alex + ",\"reason\":\"griefing\",\"duration_minutes\":90}")
                    .getAsJsonObject().get("command_id").getAsString();
            // Kicked off the server and refused at the next login.
            assertNull(run.server.getPlayerExact("Alex"));
            // join gives null when the login is refused, as it is for the banned player.
            assertNull(run.server.join("Alex", "127.0.0.1", false));
            // Kicking an offline player still answers 200; the failure shows only in the audit
            // rows, as player_offline.
            owner.json(200, "POST", commands, "{\"action\":\"kick\"," + alex + "}");
            owner.json(200, "POST", commands, "{\"action\":\"unban\"," + alex + "}");
            // The second unban answers 200 too, but its audit row fails with not_banned.
            owner.json(200, "POST", commands, "{\"action\":\"unban\"," + alex + "}");
            // duration_minutes is refused for kick with 422, and the expected rows show that
            // nothing is audited for it.
            owner.json(422, "POST", commands, "{\"action\":\"kick\"," + alex + ",\"duration_minutes\":5}");

            // An issued row, then the result row with the same command id.
            List<String> rows = new ArrayList<>();
            try (ResultSet r = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("helmsman.db")).createStatement()
                    .executeQuery("SELECT action, outcome, params ->> 'error', command_id = '" + id + "' FROM audit_logs ORDER BY id")) {
                while (r.next()) {
                    rows.add(r.getString(1) + " " + r.getString(2) + " " + r.getString(3) + " " + r.getBoolean(4));
                }
            }
            assertEquals(List.of("command.ban issued null true", "command.ban succeeded null true", "command.kick issued null false",
                    "command.kick failed player_offline false", "command.unban issued null false", "command.unban succeeded null false",
                    "command.unban issued null false", "command.unban failed not_banned false"), rows);
        }
    }
}
