package io.github.elvato.helmsman.local;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.elvato.helmsman.store.Store;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Dashboard settings kept on the plugin.
 *
 * <p>The row and the audit entry go in one write and the value in memory changes
 * only after that has completed.
 *
 * <p>The stored JSON is run through {@link Settings#normalize} when it is loaded;
 * a row that cannot be read falls back to the defaults.
 */
public final class LocalSettings {

    /**
     * All dashboard settings are kept in this single row.
     */
    private static final String NAME = "features";

    private final Store store;
    private final LocalHub hub;
    /**
     * Volatile so other threads see a replacement. The object is never modified in place; it is
     * replaced whole and handed out only as copies.
     */
    private volatile JsonObject current;

    private LocalSettings(Store store, LocalHub hub, JsonObject current) {
        this.store = store;
        this.hub = hub;
        this.current = current;
    }

    /** Reads the saved settings, or the defaults where nothing was ever saved. */
    public static LocalSettings load(Store store, LocalHub hub, Logger log) throws SQLException {
        String saved = store.read(LocalSettings::read);
        JsonObject features = Settings.defaults();
        if (saved != null) {
            try {
                // Parse errors and a value that is not an object both throw RuntimeExceptions,
                // leaving the defaults in place.
                features = Settings.normalize(JsonParser.parseString(saved).getAsJsonObject());
            } catch (RuntimeException e) {
                // An unreadable row falls back to the defaults.
                log.warning("Dashboard settings could not be read (" + e.getMessage() + "); using the defaults.");
            }
        }
        return new LocalSettings(store, hub, features);
    }

    /** A copy to hand off: a caller must never be able to write to the live value. */
    JsonObject current() {
        return current.deepCopy();
    }

    /** The provider a punishment kind is enforced through. */
    String provider(String job) {
        // Throws if the providers object lacks the job.
        return current.getAsJsonObject("providers").get(job).getAsString();
    }

    /** Who a ledger entry names: the staffer, or the shared name when that is hidden. */
    String staffName(String name) {
        // Any value other than "hidden" shows the staffer's own name.
        return "hidden".equals(current.get("staff_name").getAsString()) ? Settings.HIDDEN_STAFF_NAME : name;
    }

    /** Persists the accepted settings and re-sends them; {@code changed} is empty for a no-op. */
    synchronized JsonObject save(JsonObject features, AuditLog.Entry by) {
        var changed = Settings.changed(current, features);
        if (changed.isEmpty())
            return changed;
        long at = System.currentTimeMillis();
        store.write(c -> {
            try (var s = c.prepareStatement(
                    "INSERT INTO settings (name, value) VALUES (?, ?)"
                            + " ON CONFLICT (name) DO UPDATE SET value = excluded.value")) {
                s.setString(1, NAME);
                // The full settings are stored, not just the changed part.
                s.setString(2, features.toString());
                s.executeUpdate();
            }
            AuditLog.insert(c, at, by.withParams(changed), "succeeded");
            return null;
        }).join();
        // The value in memory changes only after the write has completed.
        current = features.deepCopy();
        resend();
        return changed;
    }

    /** Re-sends the current settings. */
    public void resend() {
        hub.deliver("settings", current.deepCopy());
    }

    private static String read(Connection c) throws SQLException {
        try (var q = c.prepareStatement("SELECT value FROM settings WHERE name = ?")) {
            q.setString(1, NAME);
            try (var r = q.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        }
    }
}
