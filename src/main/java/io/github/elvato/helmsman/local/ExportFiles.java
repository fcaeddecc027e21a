package io.github.elvato.helmsman.local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The file formats of the exports: CSV lines and files, and zips built in memory. */
final class ExportFiles {

    private ExportFiles() {}

    /** One CSV record with its line ending. A null is an empty cell; a cell holding a comma,
     *  quote or line break is quoted, its quotes doubled. */
    static String csvLine(List<?> values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) line.append(',');
            Object v = values.get(i);
            String cell = v == null ? "" : v.toString();
            if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0
                    || cell.indexOf('\r') >= 0 || cell.indexOf('\n') >= 0) {
                cell = '"' + cell.replace("\"", "\"\"") + '"';
            }
            line.append(cell);
        }
        return line.append("\r\n").toString();
    }

    /** A cell's value as stored, when it is not replaced by a pseudonym: nulls, numbers,
     *  booleans and JSON keep their type. */
    static Object plain(Object v) {
        return v;
    }

    /** A whole UTF-8 CSV file: the header line, then one line per row. Like the server export,
     *  it starts with a byte-order mark so spreadsheet tools read it as UTF-8. */
    static byte[] csv(List<String> header, List<? extends List<?>> rows) {
        StringBuilder file = new StringBuilder("\ufeff").append(csvLine(header));
        for (List<?> row : rows) file.append(csvLine(row));
        return file.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A zip of the given files, in map order. */
    static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            // Only an in-memory stream is written.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
