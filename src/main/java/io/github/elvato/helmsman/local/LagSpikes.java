package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;

/**
 * Lag-spike records: storing, listing and purging them. The record shape is stored
 * as-is; only the wire form adds {@code id} and {@code detected_at}.
 */
final class LagSpikes {

	private LagSpikes() { }

	/** Stores a record and returns the id it was assigned. */
	static long insert(Connection c, long detectedAt, JsonObject data) throws SQLException {
		try (var s = c.prepareStatement("INSERT INTO lag_spikes (detected_at, data) VALUES (?, ?)")) {
			s.setLong(1, detectedAt);
			s.setString(2, data.toString());
			s.executeUpdate();
		}
		// The id has to be read right after the insert on the same connection, because
		// last_insert_rowid() is per connection.
		return lastId(c);
	}

	/** The newest records, newest first. */
	static JsonArray latest(Connection c, int limit) throws SQLException {
		var list = new JsonArray();
		try (var s = c.prepareStatement(
				"SELECT id, detected_at, data FROM lag_spikes ORDER BY detected_at DESC, id DESC LIMIT ?")) {
			s.setInt(1, limit);
			try (var r = s.executeQuery()) {
				while (r.next()) list.add(json(r.getLong(1), r.getLong(2),
						JsonParser.parseString(r.getString(3)).getAsJsonObject()));
			}
		}
		return list;
	}

	/** The wire shape of one record: the stored fields plus its id and detection time. */
	static JsonObject json(long id, long detectedAt, JsonObject data) {
		// Works on a copy, so the caller's object doesn't gain id and detected_at.
		var o = data.deepCopy();
		o.addProperty("id", id);
		o.addProperty("detected_at", Instant.ofEpochMilli(detectedAt).toString());
		return o;
	}

	/** Deletes the records detected before the cutoff. */
	static void purge(Connection c, long cutoff) throws SQLException {
		// A record detected exactly at the cutoff is kept.
		try (var s = c.prepareStatement("DELETE FROM lag_spikes WHERE detected_at < ?")) {
			s.setLong(1, cutoff);
			s.executeUpdate();
		}
	}

	private static long lastId(Connection c) throws SQLException {
		try (var s = c.createStatement(); var r = s.executeQuery("SELECT last_insert_rowid()")) {
			// This query always returns exactly one row.
			r.next();
			return r.getLong(1);
		}
	}
}
