/*
 * Tests the owner's data export: the route lists its datasets, a POST returns a zip of CSV files,
 * and a period that ends before it starts is refused. unzip turns the zip into an ordered map from
 * entry name to text. The test retries the POST until the session written in the background
 * appears with a pseudonym, then checks the file order, the CSV header and line endings, that the
 * name and IP are absent, and that the export itself was audited.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportTest {

    /** The entries of a zip, in archive order, as UTF-8 text. */
    static Map<String, String> unzip(byte[] zip) throws IOException {
        // A LinkedHashMap keeps the archive's entry order, which the test compares against.
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    @Test
    void ownerExportsPseudonymizedSessionsAndTheAuditOfTheExport(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Running.Session owner = run.owner();
            String server = owner.get("/api/servers").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
            run.server.join("Alex", "10.0.0.5", false);
            run.server.quit("Alex");
            String path = "/api/servers/" + server + "/export";
            // The GET answer lists the available datasets; the chat one is expected among them.
            assertTrue(owner.get(path).toString().contains("\"key\":\"chat\""));

            // The end carries a +01:00 offset, so offsets other than Z are accepted.
            String period = "\"start\":\"2000-01-01T00:00:00Z\",\"end\":\"2100-01-01T00:00:00+01:00\"";
            // The session row is written in the background, so the export is repeated until
            // sessions.csv has a data row starting "P-".
            Map<String, String> files = Running.await(() -> {
                try {
                    var zip = owner.send("POST", path, "{" + period
                            + ",\"datasets\":[\"sessions\",\"audit\"],\"pseudonymize\":true}");
                    Map<String, String> got = unzip(zip.body());
                    return got.getOrDefault("sessions.csv", "").contains("\r\nP-") ? got : null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Files come in the order the datasets were requested.
            assertEquals(List.of("sessions.csv", "audit.csv"), List.copyOf(files.keySet()));
            String sessions = files.get("sessions.csv");
            // The CSV starts with a UTF-8 byte order mark and ends lines with CRLF.
            assertTrue(sessions.startsWith("\ufeffplayer_uuid,player_name,server,joined_at,left_at\r\n"), sessions);
            // With pseudonymize on, neither the player's name nor the IP address appears anywhere
            // in the file.
            assertFalse(sessions.contains("Alex") || sessions.contains("10.0.0.5"), sessions);
            // The export records itself in the audit log, and the audit file already holds that
            // entry.
            assertTrue(files.get("audit.csv").contains("export.create"), files.get("audit.csv"));

            // A start later than the end gives 422 with the error invalid_period.
            assertEquals("invalid_period", owner.json(422, "POST", path, "{\"start\":\"2001-01-01T00:00:00Z\","
                    + "\"end\":\"2000-01-01T00:00:00Z\",\"datasets\":[\"audit\"]}").getAsJsonObject().get("error").getAsString());
        }
    }
}
