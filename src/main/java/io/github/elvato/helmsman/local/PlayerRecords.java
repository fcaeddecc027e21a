/*
 * Keeps a per-player history in a SQL store and answers staff queries over it. Hub events drive
 * the writes: joins and snapshots open sessions and record names, quits and hub stops close
 * sessions and add play time, and an hourly event clears old addresses and hashes. Each recorded
 * address is normalized, optionally masked, and hashed with an HMAC key that load reads or creates
 * before any instance exists. Static query helpers take a Connection from the store's read or
 * write work, so callers can combine several of them in one unit; the instance methods wrap that
 * store access themselves.
 */
package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.github.elvato.helmsman.auth.Tokens;
import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.store.Store;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The per-player record, kept on the player's UUID: sessions with the
 * (optionally masked) address and its keyed HMAC, the names on file, staff
 * notes and alt links. The HMAC key is random, generated once and stored in
 * the settings table.
 */
public final class PlayerRecords {

    /** Most players a search returns. */
    static final int SEARCH_LIMIT = 25;

    static final int SESSION_LIMIT = 50;

    /**
     * Name of the settings row whose value holds the HMAC key, stored as a JSON string.
     */
    private static final String KEY = "ip_hash_key";

    /**
     * Accepts 32 hex digits in the usual 8-4-4-4-12 grouping, in any case, with each dash
     * optional; search relies on it to decide that a query is a UUID.
     */
    private static final Pattern UUID_TEXT = Pattern.compile(
            "(?i)[0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{12}");

    /**
     * The column order here must match what row reads by position: UUID, name, first seen, last
     * seen, play seconds.
     */
    private static final String PLAYER_COLUMNS =
            "p.mc_uuid, p.name, p.first_seen, p.last_seen, p.play_seconds";

    private final Store store;
    private final LocalHub hub;
    private final LocalSettings settings;
    private final SecretKeySpec hashKey;
    /**
     * Every timestamp comes from this supplier, in milliseconds; the package-level load lets a
     * caller pass its own.
     */
    private final LongSupplier clock;

    record Player(UUID uuid, String name, long firstSeen, long lastSeen, long playSeconds) {}

    /**
     * shared counts distinct address hashes the two accounts have in common; lastAt is the other
     * account's latest join on any of them.
     */
    record SameAddress(Player player, int shared, long lastAt) {}

    record Name(String name, long firstSeen, long lastSeen) {}

    /**
     * leftAt is null while the session is still open; ip is null when addresses were not recorded
     * or have been purged.
     */
    record Session(long joinedAt, Long leftAt, String ip) {}

    record Note(long id, UUID player, String authorId, String authorName, String body, long createdAt) {}

    /**
     * One reported player ready to be stored; ip and ipHash are both null when address recording
     * is off or no address was sent.
     */
    private record Joined(UUID uuid, String name, String ip, String ipHash) {}

    private PlayerRecords(Store store, LocalHub hub, LocalSettings settings, String hashKey,
            LongSupplier clock) {
        this.store = store;
        this.hub = hub;
        this.settings = settings;
        // The key string's UTF-8 bytes become the HMAC-SHA256 key, so the same stored string
        // always gives the same hashes across restarts.
        this.hashKey = new SecretKeySpec(hashKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        this.clock = clock;
    }

    /** Reads the address-hash key, creating and saving a new one on first start. */
    public static PlayerRecords load(Store store, LocalHub hub, LocalSettings settings) throws SQLException {
        return load(store, hub, settings, System::currentTimeMillis);
    }

    static PlayerRecords load(Store store, LocalHub hub, LocalSettings settings,
            LongSupplier clock) throws SQLException {
        // savedKey returns null only when no row exists, which is the first-start case handled
        // below.
        String key = store.read(PlayerRecords::savedKey);
        if (key == null) {
            String made = Tokens.create();
            try {
                // The key is saved as a JSON string because savedKey parses the value as JSON
                // before taking its string.
                store.write(c -> {
                    update(c, "INSERT INTO settings (name, value) VALUES (?, ?)",
                            KEY, new JsonPrimitive(made).toString());
                    return null;
                }).join();
                key = made;
            } catch (CompletionException e) {
                throw new SQLException("cannot save the address hash key", e.getCause());
            }
        }
        return new PlayerRecords(store, hub, settings, key, clock);
    }

    private static String savedKey(Connection c) throws SQLException {
        try (PreparedStatement stmt = c.prepareStatement("SELECT value FROM settings WHERE name = ?")) {
            stmt.setString(1, KEY);
            try (ResultSet r = stmt.executeQuery()) {
                return r.next() ? JsonParser.parseString(r.getString(1)).getAsString() : null;
            }
        }
    }

    /**
     * Quit closes just that player's open sessions; hub.stop passes null so close ends every open
     * session at once; hub.hour runs the retention purge.
     */
    public void listen() {
        hub.observe("players.snapshot", this::onSnapshot);
        hub.observe("player.join", this::onJoin);
        hub.observe("player.quit", data -> close(UUID.fromString(data.get("uuid").getAsString())));
        hub.observe("hub.stop", data -> close(null));
        hub.observe("alts.banned", this::onAltsBanned);
        hub.observe("hub.hour", data -> purge());
    }

    /** What a player calls themselves now: the name the server just reported if
     *  they are on, the latest on file if not. */
    public String name(UUID player) {
        // The hub's live name wins because the stored name changes only when a session opens.
        String online = hub.playerName(player);
        if (online != null) return online;
        Player p = read(c -> player(c, player));
        return p == null ? null : p.name();
    }

    private void onJoin(JsonObject data) {
        JsonObject features = settings.current();
        // When player records are turned off, joins write nothing and trigger no alt check.
        if (!features.get("player_records").getAsBoolean()) return;
        Joined joined = joined(data, features);
        long now = clock.getAsLong();
        // The write is joined so that the new session and its address hash are stored before
        // toCheck looks for accounts sharing that hash.
        store.write(c -> { open(c, joined, now); return null; }).join();
        List<UUID> accounts = read(c -> toCheck(c, joined.uuid()));
        // An alt check is sent only when the player has linked accounts or accounts that shared an
        // address hash.
        if (!accounts.isEmpty()) {
            hub.deliver("alts.check", Messages.altsCheck(new Messages.AltsCheck(
                    joined.uuid(), accounts)));
        }
    }

    /** Opens a session for every listed player without one, and closes every
     *  open session of a player not listed at its join time. */
    private void onSnapshot(JsonObject data) {
        JsonObject features = settings.current();
        if (!features.get("player_records").getAsBoolean()) return;
        List<Joined> on = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("players")) {
            on.add(joined(e.getAsJsonObject(), features));
        }
        long now = clock.getAsLong();
        store.write(c -> {
            // Starts with every UUID that has an open session; each listed player is removed from
            // it, so what remains belongs to players no longer on.
            Set<String> open = new HashSet<>();
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT mc_uuid FROM player_sessions WHERE left_at IS NULL");
                 ResultSet r = s.executeQuery()) {
                while (r.next()) open.add(r.getString(1));
            }
            for (Joined j : on) {
                // A listed player with an open session is left as is; only those without one get a
                // new session, stamped now.
                if (!open.remove(j.uuid().toString())) open(c, j, now);
            }
            for (String gone : open) {
                // Closing at joined_at makes the session zero-length, so no play time is added for
                // a player whose quit was never seen.
                update(c, "UPDATE player_sessions SET left_at = joined_at"
                        + " WHERE mc_uuid = ? AND left_at IS NULL", gone);
            }
            return null;
        });
    }

    private Joined joined(JsonObject p, JsonObject features) {
        // The address is used only when the record_ip setting is on and the event carries an ip
        // field; otherwise both ip and hash stay null.
        String ip = features.get("record_ip").getAsBoolean() && p.has("ip")
                ? p.get("ip").getAsString() : null;
        String hash = null;
        if (ip != null) {
            ip = address(ip, features.get("mask_ip").getAsBoolean());
            // The hash is taken after masking, so with masking on, all addresses that differ only
            // in the zeroed bytes share one hash.
            hash = hash(ip);
        }
        return new Joined(UUID.fromString(p.get("uuid").getAsString()), p.get("name").getAsString(),
                ip, hash);
    }

    /** Normalizes an address; when masked, the last byte of an IPv4 address or
     *  the last ten bytes of an IPv6 address are zeroed. */
    static String address(String ip, boolean mask) {
        try {
            // An address of 4 bytes is IPv4, 16 bytes IPv6; getHostAddress then gives its standard
            // text form, so equal addresses written differently normalize alike.
            byte[] b = InetAddress.getByName(ip).getAddress();
            // Zeroing starts at index 3 of 4 or index 6 of 16; for example a.b.c.d becomes
            // a.b.c.0, and an IPv6 address keeps only its first 48 bits.
            if (mask) Arrays.fill(b, b.length == 4 ? 3 : 6, b.length, (byte) 0);
            return InetAddress.getByAddress(b).getHostAddress();
        } catch (UnknownHostException e) {
            // Text that is neither a literal address nor a resolvable name ends up here as an
            // unchecked exception.
            throw new IllegalArgumentException("not an address: " + ip, e);
        }
    }

    private String hash(String ip) {
        try {
            // A new Mac per call avoids sharing one Mac instance, which keeps state between calls,
            // across threads.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(hashKey);
            return HexFormat.of().formatHex(mac.doFinal(ip.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a session and records the name. A session still open is one whose
     *  quit was missed; it is closed at its join time first. */
    private static void open(Connection c, Joined j, long now) throws SQLException {
        String id = j.uuid().toString();
        // The stale open session is closed at its own join time, so it adds no play time, and the
        // player is left with exactly one open session.
        update(c, "UPDATE player_sessions SET left_at = joined_at"
                + " WHERE mc_uuid = ? AND left_at IS NULL", id);
        update(c, "INSERT INTO player_sessions (mc_uuid, joined_at, ip, ip_hash)"
                + " VALUES (?, ?, ?, ?)", id, now, j.ip(), j.ipHash());
        // On a repeat join the upsert updates name and last_seen but keeps first_seen, so the
        // player's first visit is never moved.
        update(c, """
                INSERT INTO players (mc_uuid, name, first_seen, last_seen) VALUES (?, ?, ?, ?)
                ON CONFLICT (mc_uuid) DO UPDATE SET
                    name = excluded.name, last_seen = excluded.last_seen""",
                id, j.name(), now, now);
        // One row per UUID and name pair; a returning name only moves its last_seen, so the row
        // list forms the name history.
        update(c, """
                INSERT INTO player_names (mc_uuid, name, first_seen, last_seen)
                VALUES (?, ?, ?, ?) ON CONFLICT (mc_uuid, name)
                DO UPDATE SET last_seen = excluded.last_seen""",
                id, j.name(), now, now);
    }

    /** Closes open sessions – one player's, or all of them when the server
     *  stops. Each ends now (never before its join) and adds its length to the
     *  player's play time. */
    private void close(UUID player) {
        long now = clock.getAsLong();
        store.write(c -> {
            List<Open> open = new ArrayList<>();
            try (PreparedStatement s = c.prepareStatement(
                    "SELECT id, mc_uuid, joined_at FROM player_sessions WHERE left_at IS NULL"
                    + (player == null ? "" : " AND mc_uuid = ?"))) {
                if (player != null) s.setString(1, player.toString());
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) open.add(new Open(r.getLong(1), r.getString(2), r.getLong(3)));
                }
            }
            for (Open o : open) {
                // If the clock reads earlier than the join, the session ends at its join time and
                // adds zero seconds instead of a negative length.
                long left = Math.max(now, o.joinedAt());
                update(c, "UPDATE player_sessions SET left_at = ? WHERE id = ?", left, o.id());
                update(c, "UPDATE players SET play_seconds = play_seconds + ?, last_seen = ?"
                        + " WHERE mc_uuid = ?",
                        TimeUnit.MILLISECONDS.toSeconds(left - o.joinedAt()), left, o.uuid());
            }
            return null;
        });
    }

    private record Open(long id, String uuid, long joinedAt) {}

    /** Audits a possible ban evasion when banned accounts are linked to the
     *  player or shared an address with them. */
    private void onAltsBanned(JsonObject data) {
        Messages.AltsBanned answer = Messages.altsBanned(data);
        // An empty banned list means nothing to audit, so no query runs.
        if (answer.banned().isEmpty()) return;
        JsonObject params = read(c -> evasion(c, answer.player(), answer.banned()));
        // Null means none of the banned accounts is linked or shares an address with the player.
        if (params == null) return;
        AuditLog.Entry entry = new AuditLog.Entry(null, null, null,
                "player.ban_evasion", answer.player().toString(), params, null);
        long now = clock.getAsLong();
        // The hub is told about the audit entry only after the insert succeeds; the write itself
        // is not waited on.
        store.write(c -> { AuditLog.insert(c, now, entry, "succeeded"); return null; })
                .thenRun(() -> hub.audited(entry, "succeeded"));
    }

    /* ---------- Queries ---------- */

    /** Most accounts a check asks about: the linked accounts and those that
     *  shared an address, without duplicates. */
    static final int MAX_CHECKED = 50;

    static List<UUID> toCheck(Connection c, UUID player) throws SQLException {
        // A linked account that also shared an address is kept once, in its linked position; the
        // set keeps linked accounts first, then address matches by latest join.
        Set<UUID> accounts = new LinkedHashSet<>();
        linked(c, player).forEach(p -> accounts.add(p.uuid()));
        sameAddress(c, player).forEach(o -> accounts.add(o.player().uuid()));
        return accounts.stream().limit(MAX_CHECKED).toList();
    }

    /** The banned accounts linked to the player (named) and those that shared an
     *  address with them (counted), or null if there are none. */
    static JsonObject evasion(Connection c, UUID player, List<UUID> banned) throws SQLException {
        Map<UUID, Player> links = new LinkedHashMap<>();
        linked(c, player).forEach(p -> links.put(p.uuid(), p));
        Set<UUID> shared = new HashSet<>();
        sameAddress(c, player).forEach(o -> shared.add(o.player().uuid()));
        JsonArray named = new JsonArray();
        int located = 0;
        // Duplicates in the banned list are dropped before counting, so an account repeated in the
        // answer is counted once.
        for (UUID b : new LinkedHashSet<>(banned)) {
            Player p = links.get(b);
            // A banned account both linked and sharing an address is listed by name and not
            // counted again; for banned X linked, Y shared and Z neither, the result is linked [X]
            // with shared_address 1.
            if (p != null) {
                JsonObject o = new JsonObject();
                o.addProperty("uuid", b.toString());
                o.addProperty("name", p.name());
                named.add(o);
            } else if (shared.contains(b)) {
                located++;
            }
        }
        if (named.isEmpty() && located == 0) return null;
        Player me = player(c, player);
        JsonObject params = new JsonObject();
        // mc_name is a JSON null when the player has no row in players.
        params.addProperty("mc_name", me == null ? null : me.name());
        params.add("linked", named);
        params.addProperty("shared_address", located);
        return params;
    }

    /** Clears raw addresses and address hashes from sessions that ended before
     *  their configured retention periods. */
    private void purge() {
        long now = clock.getAsLong();
        JsonObject f = settings.current();
        // The cutoff is now minus the retention days; with 30 days, only sessions that ended over
        // 30 days ago lose their raw address.
        long ipBefore = now - TimeUnit.DAYS.toMillis(f.get("ip_retention_days").getAsInt());
        long hashBefore = now - TimeUnit.DAYS.toMillis(f.get("hash_retention_days").getAsInt());
        store.write(c -> {
            // Open sessions have a null left_at, so the comparison never matches them and their
            // values are kept until they end.
            update(c, "UPDATE player_sessions SET ip = NULL"
                    + " WHERE ip IS NOT NULL AND left_at < ?", ipBefore);
            update(c, "UPDATE player_sessions SET ip_hash = NULL"
                    + " WHERE ip_hash IS NOT NULL AND left_at < ?", hashBefore);
            return null;
        });
    }

    /** Whether the network looks proxied: in the last week at least three
     *  players joined, all with the same address hash. */
    static boolean looksProxied(Connection c, long now) throws SQLException {
        try (PreparedStatement s = c.prepareStatement("""
                SELECT COUNT(DISTINCT mc_uuid), COUNT(DISTINCT ip_hash) FROM player_sessions
                WHERE ip_hash IS NOT NULL AND joined_at >= ?""")) {
            s.setLong(1, now - TimeUnit.DAYS.toMillis(7));
            try (ResultSet r = s.executeQuery()) {
                // An aggregate query always returns one row, so next is called without checking
                // it.
                r.next();
                // For example 5 players on 1 hash is true, while 2 players on 1 hash or 5 players
                // on 2 hashes is false.
                return r.getInt(1) >= 3 && r.getInt(2) == 1;
            }
        }
    }

    /** Finds players by UUID, with or without dashes, or by part of their current
     *  or any earlier name. Newest first and capped at {@link #SEARCH_LIMIT}. */
    static List<Player> search(Connection c, String q) throws SQLException {
        q = q.strip();
        String where = "";
        List<Object> args = new ArrayList<>();
        if (UUID_TEXT.matcher(q).matches()) {
            // Dashes are removed and then reinserted in 8-4-4-4-12 groups so that UUID.fromString
            // accepts any form the pattern allowed and the lowercase canonical text matches the
            // stored key.
            String hex = q.replace("-", "");
            where = "WHERE p.mc_uuid = ?";
            args.add(UUID.fromString(hex.replaceFirst(
                    "(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")).toString());
        } else if (!q.isEmpty()) {
            String like = contains(q);
            where = """
                    WHERE p.name LIKE ? ESCAPE '\\'
                       OR p.mc_uuid IN (SELECT mc_uuid FROM player_names
                                        WHERE name LIKE ? ESCAPE '\\')""";
            // The same pattern is bound twice, once for the current name and once for any name in
            // the history.
            args.add(like);
            args.add(like);
        }
        // The limit is bound last because the LIMIT placeholder comes after any filter
        // placeholders.
        args.add(SEARCH_LIMIT);
        return players(c, "SELECT " + PLAYER_COLUMNS + " FROM players p " + where
                + " ORDER BY p.last_seen DESC LIMIT ?", args.toArray());
    }

    /** the query as a substring, its wildcards made literal – an underscore is
     *  as much part of a name as any letter */
    static String contains(String text) {
        // Backslashes are doubled first so the escapes added after them are not escaped again; for
        // example a_b% becomes %a\_b\%%.
        return "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    static Player player(Connection c, UUID player) throws SQLException {
        List<Player> found = players(c,
                "SELECT " + PLAYER_COLUMNS + " FROM players p WHERE p.mc_uuid = ?",
                player.toString());
        // The UUID is the key of players, so at most one row comes back; null when the player is
        // unknown.
        return found.isEmpty() ? null : found.getFirst();
    }

    static List<Player> linked(Connection c, UUID player) throws SQLException {
        // A player with no alt group makes the subquery null, and the comparison then matches
        // nothing, so the list is empty; the player itself is excluded from its own group.
        return players(c, "SELECT " + PLAYER_COLUMNS + " " + """
                FROM players p JOIN player_alts a ON a.mc_uuid = p.mc_uuid
                WHERE a.group_id = (SELECT group_id FROM player_alts WHERE mc_uuid = ?)
                  AND p.mc_uuid <> ? ORDER BY p.last_seen DESC""", player.toString(), player.toString());
    }

    /** Other accounts that used any of the player's address hashes, with how many
     *  hashes they shared and their latest join on one. */
    static List<SameAddress> sameAddress(Connection c, UUID player) throws SQLException {
        List<SameAddress> list = new ArrayList<>();
        // The subquery collects the player's own non-null hashes; accounts are grouped so each
        // appears once, with the number of distinct shared hashes and its latest join on any of
        // them.
        try (PreparedStatement s = c.prepareStatement("""
                SELECT p.mc_uuid, p.name, p.first_seen, p.last_seen, p.play_seconds,
                       COUNT(DISTINCT s.ip_hash), MAX(s.joined_at)
                FROM player_sessions s JOIN players p ON p.mc_uuid = s.mc_uuid
                WHERE s.ip_hash IN (SELECT ip_hash FROM player_sessions WHERE mc_uuid = ? AND ip_hash IS NOT NULL)
                  AND s.mc_uuid <> ?
                GROUP BY p.mc_uuid ORDER BY MAX(s.joined_at) DESC""")) {
            s.setString(1, player.toString());
            s.setString(2, player.toString());
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) list.add(new SameAddress(row(r), r.getInt(6), r.getLong(7)));
            }
        }
        return list;
    }

    static List<Name> names(Connection c, UUID player) throws SQLException {
        List<Name> list = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement(
                "SELECT name, first_seen, last_seen FROM player_names WHERE mc_uuid = ?"
                + " ORDER BY last_seen DESC")) {
            s.setString(1, player.toString());
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) list.add(new Name(r.getString(1), r.getLong(2), r.getLong(3)));
            }
        }
        return list;
    }

    static List<Session> sessions(Connection c, UUID player, int limit) throws SQLException {
        List<Session> list = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement(
                "SELECT joined_at, left_at, ip FROM player_sessions WHERE mc_uuid = ?"
                + " ORDER BY joined_at DESC LIMIT ?")) {
            s.setString(1, player.toString());
            s.setInt(2, limit);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    long joined = r.getLong(1);
                    long left = r.getLong(2);
                    // getLong gives 0 for SQL NULL, so wasNull tells an open session apart and
                    // maps it to a null leftAt.
                    list.add(new Session(joined, r.wasNull() ? null : left, r.getString(3)));
                }
            }
        }
        return list;
    }

    static List<Note> notes(Connection c, UUID player) throws SQLException {
        return notes(c, "WHERE mc_uuid = ? ORDER BY created_at DESC", player.toString());
    }

    static Note note(Connection c, long id) throws SQLException {
        // The note id is unique, so at most one note comes back; null when it does not exist.
        List<Note> found = notes(c, "WHERE id = ?", id);
        return found.isEmpty() ? null : found.getFirst();
    }

    static void addNote(Connection c, UUID player, String authorId, String authorName,
            String body, long now) throws SQLException {
        update(c, "INSERT INTO player_notes"
                + " (mc_uuid, author_id, author_name, body, created_at) VALUES (?, ?, ?, ?, ?)",
                player.toString(), authorId, authorName, body, now);
    }

    static void deleteNote(Connection c, long id) throws SQLException {
        update(c, "DELETE FROM player_notes WHERE id = ?", id);
    }

    static boolean link(Connection c, UUID a, UUID b, String by, long now) throws SQLException {
        String ga = group(c, a);
        String gb = group(c, b);
        // Both already in one group: nothing changes and false tells the caller no link was made.
        if (ga != null && ga.equals(gb)) return false;
        if (ga != null && gb != null) {
            // Two different groups merge: every member of b's group moves into a's group.
            update(c, "UPDATE player_alts SET group_id = ? WHERE group_id = ?", ga, gb);
            return true;
        }
        // One side grouped: the other joins that group. Neither grouped: a new random group id is
        // made and both are inserted.
        String group = ga != null ? ga : gb != null ? gb : UUID.randomUUID().toString();
        for (UUID p : (ga == null && gb == null ? List.of(a, b) : List.of(ga == null ? a : b))) {
            update(c, "INSERT INTO player_alts (mc_uuid, group_id, linked_by, linked_at)"
                    + " VALUES (?, ?, ?, ?)", p.toString(), group, by, now);
        }
        return true;
    }

    static boolean unlink(Connection c, UUID player) throws SQLException {
        String group = group(c, player);
        if (group == null) return false;
        // After removing the player, a group left with a single member is deleted too, so no group
        // of one remains; unlinking A from {A, B} also removes B's row.
        update(c, "DELETE FROM player_alts WHERE mc_uuid = ?", player.toString());
        update(c, """
                DELETE FROM player_alts WHERE group_id = ?
                AND (SELECT COUNT(*) FROM player_alts WHERE group_id = ?) = 1""", group, group);
        return true;
    }

    /** Deletes the player's alt link, sessions, names, notes, chat messages and
     *  player row. */
    static void erase(Connection c, UUID player) throws SQLException {
        // Unlinking goes through unlink instead of a plain delete so that a partner left alone in
        // the group is cleaned up as well.
        unlink(c, player);
        for (String table : List.of("player_sessions", "player_names", "player_notes",
                "chat_messages", "players")) {
            update(c, "DELETE FROM " + table + " WHERE mc_uuid = ?", player.toString());
        }
    }

    private static String group(Connection c, UUID player) throws SQLException {
        try (PreparedStatement stmt = c.prepareStatement(
                "SELECT group_id FROM player_alts WHERE mc_uuid = ?")) {
            stmt.setString(1, player.toString());
            try (ResultSet r = stmt.executeQuery()) {
                // A player is in at most one group, so the first row is the only one; null means
                // not linked.
                return r.next() ? r.getString(1) : null;
            }
        }
    }

    /**
     * Arguments are bound in order to the query's placeholders; each row is read by position
     * through row.
     */
    private static List<Player> players(Connection c, String sql, Object... args) throws SQLException {
        List<Player> list = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) list.add(row(r));
            }
        }
        return list;
    }

    private static Player row(ResultSet r) throws SQLException {
        return new Player(UUID.fromString(r.getString(1)), r.getString(2),
                r.getLong(3), r.getLong(4), r.getLong(5));
    }

    /**
     * where is appended after the column list and must hold exactly one placeholder, filled by
     * arg.
     */
    private static List<Note> notes(Connection c, String where, Object arg) throws SQLException {
        List<Note> list = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement("""
                SELECT id, mc_uuid, author_id, author_name, body, created_at FROM player_notes
                """ + where)) {
            bind(s, arg);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) list.add(new Note(r.getLong(1), UUID.fromString(r.getString(2)),
                        r.getString(3), r.getString(4), r.getString(5), r.getLong(6)));
            }
        }
        return list;
    }

    private static void update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(sql)) {
            bind(s, args);
            s.executeUpdate();
        }
    }

    private static void bind(PreparedStatement s, Object... args) throws SQLException {
        // JDBC parameters are 1-based, so argument i goes to position i + 1.
        for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
    }

    /**
     * Turns the store's checked SQLException into an unchecked one so the event handlers and name
     * can use read inside lambdas and plain calls.
     */
    private <T> T read(Store.Work<T> work) {
        try {
            return store.read(work);
        } catch (SQLException e) {
            throw new IllegalStateException("player records could not be read", e);
        }
    }
}
