/*
 * Fixes the byte-level output of ExportFiles: single CSV lines, whole CSV documents with a header,
 * and a zip of named files. The zip is read back with the JDK's ZipInputStream to check names,
 * contents and order.
 */
package io.github.elvato.helmsman.local;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class ExportFilesTest {

    @Test
    void csvQuotesOnlyCellsThatNeedItAndDoublesTheirQuotes() {
        // Null becomes an empty cell, numbers and booleans appear as their text, and every line
        // ends with CRLF.
        assertEquals("plain,,7,true\r\n", ExportFiles.csvLine(Arrays.asList("plain", null, 7, true)));
        // A comma, quote, LF or CR each forces quoting, and inner quotes are doubled, so a lone
        // quote becomes four quote characters.
        assertEquals("\"a,b\",\"say \"\"hi\"\"\",\"two\nlines\",\"cr\rhere\",\"\"\"\"\r\n",
                ExportFiles.csvLine(List.of("a,b", "say \"hi\"", "two\nlines", "cr\rhere", "\"")));
        // csv() writes the UTF-8 byte order mark once at the start, then the header and each row
        // through the same quoting.
        assertEquals("\ufeffh1,\"h,2\"\r\nx,\r\n", new String(ExportFiles.csv(List.of("h1", "h,2"),
                List.of(Arrays.asList("x", null))), StandardCharsets.UTF_8));
    }

    @Test
    void zipKeepsTheMapOrder() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("z.csv", "last name first".getBytes(StandardCharsets.UTF_8));
        // An empty entry must come back as an empty string, not be skipped.
        files.put("a.csv", new byte[0]);
        // A multi-byte character checks that the stored bytes come back unchanged.
        files.put("m.csv", "é".getBytes(StandardCharsets.UTF_8));
        Map<String, String> read = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ExportFiles.zip(files)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                read.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // z, a, m is neither sorted nor reversed, so the entries follow the map's iteration order.
        assertEquals(List.of("z.csv", "a.csv", "m.csv"), List.copyOf(read.keySet()));
        assertEquals(List.of("last name first", "", "é"), List.copyOf(read.values()));
    }
}
