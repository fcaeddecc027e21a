/*
 * Checks the transaction rule of Store.write. A callback that throws, checked or unchecked, has
 * all its statements rolled back, and the future fails with that very exception as its cause. A
 * callback that returns commits and yields its value. put and names work on the settings table
 * through the connection the callback receives.
 */
package io.github.elvato.helmsman.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {

    private static void put(Connection c, String name) throws SQLException {
        // The name is a bound parameter; the value is fixed.
        try (var s = c.prepareStatement("INSERT INTO settings (name, value) VALUES (?, '1')")) {
            s.setString(1, name);
            s.executeUpdate();
        }
    }

    private static String names(Store store) throws SQLException {
        return store.read(c -> {
            StringBuilder out = new StringBuilder();
            try (ResultSet r = c.createStatement().executeQuery("SELECT name FROM settings ORDER BY name")) {
                while (r.next()) out.append(r.getString(1)).append(' ');
            }
            // Sorted names, space-separated, or an empty string when the table is empty.
            return out.toString().strip();
        });
    }

    @Test
    void aFailedWriteRollsBackAllItDidAndFailsWithItsOwnException(@TempDir Path dir) throws Exception {
        try (Store store = Store.open(dir.resolve("test.db"), Logger.getLogger("StoreTest"))) {
            SQLException thrown = new SQLException("boom");
            CompletableFuture<Object> failed = store.write(c -> {
                put(c, "a");
                put(c, "b");
                throw thrown;
            });
            // assertSame shows the cause is the thrown object itself, not a wrapper.
            assertSame(thrown, assertThrows(ExecutionException.class, failed::get).getCause());
            IllegalStateException unchecked = new IllegalStateException("bang");
            CompletableFuture<Object> failedUnchecked = store.write(c -> {
                put(c, "c");
                throw unchecked;
            });
            assertSame(unchecked, assertThrows(ExecutionException.class, failedUnchecked::get).getCause());
            // None of a, b or c was kept, and a fresh store holds no settings rows of its own.
            assertEquals("", names(store));

            assertEquals("ok", store.write(c -> {
                put(c, "e");
                return "ok";
            }).get());
            // The store still commits after two failed writes.
            assertEquals("e", names(store));
        }
    }
}
