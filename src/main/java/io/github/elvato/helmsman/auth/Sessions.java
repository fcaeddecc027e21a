package io.github.elvato.helmsman.auth;

import io.github.elvato.helmsman.store.Store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.LongSupplier;

/** Web sessions of the server, in the server's own database, so they survive restarts. */
public final class Sessions {

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, above the int maximum, hence the 30L that makes
     * the product long from the start.
     */
    public static final long TTL_MILLIS = 30L * 24 * 60 * 60 * 1000;
    /**
     * touch rewrites a row only when at least this long, one hour, has passed since lastSeenAt.
     */
    static final long EXTEND_EVERY_MILLIS = 60 * 60 * 1000L;
    public static final String CONSOLE = "console";

    private final Store store;
    private final LongSupplier clock;

    /**
     * What {@link #create} hands back: the cookie value and the copy-once key.
     * 
     * @param cookie the lookup half
     * @param key    the verifier half, never stored
     */
    public record SignIn(String cookie, String key) {}

    /**
     * A live session.
     * 
     * @param id         the stored digest (never the cookie)
     * @param lastSeenAt when it was last refreshed, to pace rolling extension
     * @param playerUuid null for the console session
     */
    public record Session(String id, String playerUuid, String playerName, Role role, long lastSeenAt, long expiresAt) {
        /** Revocation key: all console sessions share one. */
        public String memberId() {
            // Must match the staff id written by create and the value revoke turns back into a
            // null player_uuid.
            return playerUuid == null ? CONSOLE : playerUuid;
        }
    }

    public Sessions(Store store, LongSupplier clock) {
        this.store = store;
        this.clock = clock;
    }

    /**
     * Trades an admitted grant for a 30-day session. Only the digest of cookie and key is stored. Also upserts the member
     * into staff.
     */
    public SignIn create(Grant grant) {
        // Two independent tokens: the cookie alone can never reproduce the stored digest without
        // the key.
        final var signIn = new SignIn(Tokens.create(), Tokens.create());
        final byte[] hash = hash(signIn.cookie(), signIn.key());
        final long now = clock.getAsLong();
        // Joined so the row exists before the cookie is returned; a find right after sign-in would
        // otherwise miss it.
        store.write(c -> {
            // Expired sessions are pruned on each sign-in so they do not accumulate.
            try (PreparedStatement p = c.prepareStatement("DELETE FROM web_sessions WHERE expires_at <= ?")) {
                p.setLong(1, now);
                p.executeUpdate();
            }
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO web_sessions (token_hash, player_uuid, player_name, role, created_at, last_seen_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                p.setBytes(1, hash);
                p.setString(2, grant.playerUuid());
                p.setString(3, grant.playerName());
                p.setString(4, grant.role().wire());
                p.setLong(5, now);
                p.setLong(6, now);
                p.setLong(7, now + TTL_MILLIS);
                p.executeUpdate();
            }
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO staff (id, name, role, first_seen, last_seen) VALUES (?, ?, ?, ?, ?)\n"
                            + "ON CONFLICT (id) DO UPDATE SET name = excluded.name, role = excluded.role, last_seen = excluded.last_seen")) {
                // All console sign-ins share the fixed id, so they update one staff row. On
                // conflict first_seen is left as first inserted.
                p.setString(1, grant.playerUuid() == null ? CONSOLE : grant.playerUuid());
                p.setString(2, grant.playerName());
                p.setString(3, grant.role().wire());
                p.setLong(4, now);
                p.setLong(5, now);
                return p.executeUpdate();
            }
        }).join();
        return signIn;
    }

    /**
     * The live session behind a cookie: known, inside its TTL, and signed with the matching key. Every failure yields empty,
     * so what denied a session is never revealed.
     */
    public Optional<Session> find(String cookie, String key) throws SQLException {
        // A missing half is treated like a wrong key, without touching the database.
        if (cookie == null || key == null) {
            return Optional.empty();
        }
        final byte[] hash = hash(cookie, key);
        final long now = clock.getAsLong();
        // Expiry is checked in SQL against the same clock, so rows past expires_at stay invisible
        // even before create prunes them.
        return store.read(c -> {
            try (PreparedStatement p = c
                    .prepareStatement("SELECT player_uuid, player_name, role, last_seen_at, expires_at FROM web_sessions WHERE token_hash = ? AND expires_at > ?")) {
                p.setBytes(1, hash);
                p.setLong(2, now);
                try (ResultSet r = p.executeQuery()) {
                    if (!r.next()) {
                        return Optional.empty();
                    }
                    // The id is the Base64 of the digest; touch and delete decode it back, so this
                    // encoding must not change.
                    return Optional.of(new Session(Base64.getEncoder().encodeToString(hash), r.getString(1), r.getString(2),
                            Role.fromWire(r.getString(3)), r.getLong(4), r.getLong(5)));
                }
            }
        });
    }

    /** Rolling-window extension, at most hourly per session: activity extends, idleness expires. */
    public Session touch(Session s) {
        final long now = clock.getAsLong();
        // With lastSeenAt = 0, now = 3,599,999 writes nothing; at 3,600,000 the session slides to
        // expire at now + 2,592,000,000.
        if (now - s.lastSeenAt() < EXTEND_EVERY_MILLIS) {
            return s;
        }
        final Session extended = new Session(s.id(), s.playerUuid(), s.playerName(), s.role(), now, now + TTL_MILLIS);
        final byte[] hash = Base64.getDecoder().decode(s.id());
        // Not joined: the extended session is returned without waiting for the row update.
        store.write(c -> {
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE web_sessions SET last_seen_at = ?, expires_at = ? WHERE token_hash = ?")) {
                p.setLong(1, extended.lastSeenAt());
                p.setLong(2, extended.expiresAt());
                p.setBytes(3, hash);
                return p.executeUpdate();
            }
        });
        return extended;
    }

    /** Both halves enter the digest, so a guessed cookie without its key never finds a row. */
    private static byte[] hash(String cookie, String key) {
        return Tokens.sha256(cookie + ":" + key);
    }

    /** Kills this one session; other browsers stay signed in. */
    public void delete(Session s) {
        final byte[] hash = Base64.getDecoder().decode(s.id());
        store.write(c -> {
            try (PreparedStatement p = c.prepareStatement("DELETE FROM web_sessions WHERE token_hash = ?")) {
                p.setBytes(1, hash);
                return p.executeUpdate();
            }
        }).join();
    }

    /**
     * Kills every live session of one member. Console sessions carry a null player id and all die together.
     */
    public int revoke(String memberId) {
        return store.write(c -> {
            // IS rather than = so that a null parameter matches the console rows, which store a
            // null player_uuid.
            try (PreparedStatement p = c.prepareStatement("DELETE FROM web_sessions WHERE player_uuid IS ?")) {
                p.setString(1, CONSOLE.equals(memberId) ? null : memberId);
                return p.executeUpdate();
            }
        }).join();
    }

    /**
     * Player ids that held this name, case-insensitively, from staff rows and sessions alike.
     */
    public List<String> membersNamed(String name) throws SQLException {
        return store.read(c -> {
            // UNION drops ids found in both tables. Console is excluded on both sides: by its id
            // in staff, by null in sessions. NOCASE folds ASCII letters only.
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT id FROM staff WHERE name = ? COLLATE NOCASE AND id <> 'console'\nUNION SELECT player_uuid FROM web_sessions WHERE player_name = ? COLLATE NOCASE AND player_uuid IS NOT NULL\nORDER BY 1")) {
                p.setString(1, name);
                p.setString(2, name);
                List<String> ids = new ArrayList<>();
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        ids.add(r.getString(1));
                    }
                }
                return ids;
            }
        });
    }
}
