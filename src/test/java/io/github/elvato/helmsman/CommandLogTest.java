/*
 * Checks which in-game commands go into the audit log under the commands category and what effects
 * are recorded for them. Commands come from players, the console, RCON and a commands.yml alias.
 * The test then polls the audit route until four rows are present and compares each row's action,
 * source, command text and first effect against the expected list, oldest first.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLogTest {

    @Test
    void staffConsoleAndRemoteCommandsAreLoggedWithTheirEffects(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            // The server's id is read from server-id.txt in the data directory rather than from
            // the API.
            String logs = "/api/servers/" + Files.readString(dir.resolve("server-id.txt")).strip()
                    + "/audit-logs?category=commands";
            // Steve joins with the flag set and Alex without it; only Steve's commands are
            // expected in the log.
            run.server.join("Steve", "127.0.0.1", true);
            run.server.join("Alex", "127.0.0.1", false);
            // Not logged: a non-staff player's command, and a staff command in the excluded set.
            run.server.playerCommand("Alex", "/gamemode creative");
            run.server.playerCommand("Steve", "/hm web");
            run.server.console("gamemode survival Alex");
            run.server.rcon("tp Alex Steve");
            // An alias from the server's commands.yml is logged by its own label.
            run.server.alias("bring", "tp $1 Steve");
            run.server.playerCommand("Steve", "/bring Alex");
            run.server.playerCommand("Steve", "/kick Alex bye");

            // Polls until at least four rows are back. Checked exceptions from the request are
            // rethrown unchecked because the lambda cannot throw them.
            JsonArray rows = Running.await(() -> {
                try {
                    JsonArray items = owner.get(logs).getAsJsonObject().getAsJsonArray("items");
                    return items.size() >= 4 ? items : null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            assertNotNull(rows);
            List<String> seen = new ArrayList<>();
            rows.forEach(r -> {
                JsonObject p = r.getAsJsonObject().getAsJsonObject("params");
                // Only the first recorded effect of each row is compared.
                JsonObject effect = p.getAsJsonArray("effects").get(0).getAsJsonObject();
                // Inserting at index 0 reverses the route's newest-first order, so the list is
                // compared oldest first.
                seen.add(0, r.getAsJsonObject().get("action").getAsString() + " " + p.get("source").getAsString() + " " + p.get("command").getAsString() + " -> "
                        + effect.get("kind").getAsString() + " " + effect.get("target_name").getAsString());
            });
            // The alias line keeps its label but its arguments show as an ellipsis, and its effect
            // is that of the expanded teleport.
            assertEquals(List.of(
                    "ingame.command console gamemode survival Alex -> gamemode Alex",
                    "ingame.command rcon tp Alex Steve -> teleport Alex",
                    "ingame.command player /bring … -> teleport Alex",
                    "ingame.command player /kick Alex bye -> kick Alex"), seen);
        }
    }
}
