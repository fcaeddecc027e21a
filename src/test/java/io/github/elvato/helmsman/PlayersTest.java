/*
 * Exercises the player endpoints under /api/servers/{id}/players as the owner: search, alt links,
 * notes, export and erasure. Two players are joined, and the list is polled until both appear.
 * Every later call uses their UUIDs. The expected statuses (204, 409, 422, 404) pin how each
 * endpoint answers a repeat, blank input and an erased player.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayersTest {

    @Test
    void ownerFindsLinksNotesExportsAndErasesAPlayer(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            String server = owner.get("/api/servers").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
            String alex = run.server.join("Alex", "10.0.0.5", false).getUniqueId().toString();
            String bob = run.server.join("Bob", "10.0.0.6", false).getUniqueId().toString();
            String players = "/api/servers/" + server + "/players";
            // The list is polled because the joins are recorded after join returns; checked
            // exceptions are rethrown unchecked so the Supplier can throw them.
            Running.await(() -> {
                try {
                    return owner.get(players).getAsJsonArray().size() == 2 ? true : null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // q=le matches Alex, whose name contains le but does not start with it, and not Bob.
            JsonArray found = owner.get(players + "?q=le").getAsJsonArray();
            assertEquals(1, found.size());
            assertEquals(alex, found.get(0).getAsJsonObject().get("uuid").getAsString());

            owner.json(204, "POST", players + "/" + alex + "/alts", "{\"uuid\":\"" + bob + "\"}");
            // Linking the same alt a second time answers 409.
            owner.json(409, "POST", players + "/" + alex + "/alts", "{\"uuid\":\"" + bob + "\"}");
            // The note body has surrounding spaces and embedded quotes; below it comes back
            // trimmed with the quotes intact.
            owner.json(204, "POST", players + "/" + alex + "/notes", "{\"body\":\"  said \\\"hi\\\", twice \"}");
            // A body of only spaces is refused with 422.
            owner.json(422, "POST", players + "/" + alex + "/notes", "{\"body\":\"   \"}");
            JsonObject profile = owner.get(players + "/" + alex).getAsJsonObject();
            assertEquals(bob, profile.getAsJsonArray("linked").get(0).getAsJsonObject().get("uuid").getAsString());
            JsonObject note = profile.getAsJsonArray("notes").get(0).getAsJsonObject();
            assertEquals("said \"hi\", twice", note.get("body").getAsString());

            // Export takes the chosen items and returns a zip, which ExportTest.unzip maps from
            // entry name to content.
            Map<String, String> zip = ExportTest.unzip(owner.send("POST", players + "/" + alex + "/export",
                    "{\"items\":[\"notes\",\"sessions\"]}").body());
            // The entries come as sessions.csv, then notes.csv, whatever the order of items in the
            // request.
            assertEquals(List.of("sessions.csv", "notes.csv"), List.copyOf(zip.keySet()));
            // notes.csv wraps the field in quotes, doubles the inner quotes and ends rows with
            // CRLF.
            assertTrue(zip.get("notes.csv").endsWith(",\"said \"\"hi\"\", twice\"\r\n"), zip.get("notes.csv"));
            // sessions.csv has an empty field directly before the address, and the row ends with
            // CRLF.
            assertTrue(zip.get("sessions.csv").contains(",,10.0.0.5\r\n"), zip.get("sessions.csv"));

            owner.json(204, "DELETE", players + "/" + alex + "/notes/" + note.get("id").getAsString(), null);
            owner.json(204, "DELETE", players + "/" + alex + "/alts", null);
            // Erasing Bob removes him completely, so his profile then answers 404.
            owner.json(204, "POST", players + "/" + bob + "/erase", null);
            owner.json(404, "GET", players + "/" + bob, null);
            // The deleted note no longer appears in Alex's profile.
            assertEquals(0, owner.get(players + "/" + alex).getAsJsonObject().getAsJsonArray("notes").size());
        }
    }
}
