package io.github.elvato.helmsman.store;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The schema, as a version-indexed list of steps.
 *
 * <p>Version n lives at {@code STEPS.get(n - 1)}; the database records the
 * version it is at in {@code PRAGMA user_version}. Append a new list to
 * change the schema.
 */
final class Migrations {

    /**
     * Version n is at index n - 1, and each inner list runs top to bottom in one transaction, so a
     * statement may rely on anything created earlier in the same list or in an earlier list. For
     * example, step 4 indexes audit_logs, which step 1 creates. apply only runs lists past the
     * stored version, so editing a list never reaches a database already stamped with that
     * version; new schema work goes in a new list at the end. The two triggers in step 1 abort any
     * UPDATE or DELETE on audit_logs, so no later step can rewrite or prune those rows.
     */
    static final List<List<String>> STEPS = List.of(
            // 1 — metrics, lag spikes, the audit trail and web sessions.
            List.of(
                    "CREATE TABLE metric_minutes (\n"
                            + "    minute INTEGER PRIMARY KEY,\n"
                            + "    samples INTEGER NOT NULL,\n"
                            + "    tps_sum REAL NOT NULL,\n"
                            + "    tps_min REAL NOT NULL,\n"
                            + "    mspt_sum REAL NOT NULL,\n"
                            + "    mspt_max REAL NOT NULL,\n"
                            + "    ram_used_max_mb INTEGER NOT NULL,\n"
                            + "    ram_max_mb INTEGER NOT NULL,\n"
                            + "    players_max INTEGER NOT NULL\n"
                            + ")",

                    "CREATE TABLE lag_spikes (\n"
                            + "    id INTEGER PRIMARY KEY,\n"
                            + "    detected_at INTEGER NOT NULL,\n"
                            + "    data TEXT NOT NULL\n"
                            + ")",
                    "CREATE INDEX lag_spikes_detected_at ON lag_spikes (detected_at)",

                    "CREATE TABLE audit_logs (\n"
                            + "    id INTEGER PRIMARY KEY,\n"
                            + "    created_at INTEGER NOT NULL,\n"
                            + "    actor_id TEXT,\n"
                            + "    actor_name TEXT,\n"
                            + "    actor_ip TEXT,\n"
                            + "    action TEXT NOT NULL,\n"
                            + "    target TEXT,\n"
                            + "    params TEXT NOT NULL DEFAULT '{}',\n"
                            + "    command_id TEXT,\n"
                            + "    outcome TEXT NOT NULL\n"
                            + "        CHECK (outcome IN ('issued', 'succeeded', 'failed', 'rejected'))\n"
                            + ")",
                    "CREATE INDEX audit_logs_command_id ON audit_logs (command_id)",
                    "CREATE TRIGGER audit_logs_no_update BEFORE UPDATE ON audit_logs\n"
                            + "BEGIN SELECT RAISE(ABORT, 'audit_logs is append-only'); END",
                    "CREATE TRIGGER audit_logs_no_delete BEFORE DELETE ON audit_logs\n"
                            + "BEGIN SELECT RAISE(ABORT, 'audit_logs is append-only'); END",

                    "CREATE TABLE web_sessions (\n"
                            + "    token_hash BLOB PRIMARY KEY,\n"
                            + "    player_uuid TEXT,\n"
                            + "    player_name TEXT NOT NULL,\n"
                            + "    role TEXT NOT NULL CHECK (role IN ('owner', 'admin', 'moderator', 'viewer')),\n"
                            + "    created_at INTEGER NOT NULL,\n"
                            + "    last_seen_at INTEGER NOT NULL,\n"
                            + "    expires_at INTEGER NOT NULL\n"
                            + ") WITHOUT ROWID",
                    "CREATE INDEX web_sessions_player_name ON web_sessions (player_name COLLATE NOCASE)",
                    "CREATE INDEX web_sessions_expires_at ON web_sessions (expires_at)"),

            // 2 — stored settings.
            List.of(
                    "CREATE TABLE settings (\n"
                            + "    name TEXT PRIMARY KEY,\n"
                            + "    value TEXT NOT NULL\n"
                            + ") WITHOUT ROWID"),

            // 3 — punishments. One row a sanction: expiry and revocation are
            //     timestamps, {@code delivered_at} records delivery.
            List.of(
                    "CREATE TABLE punishments (\n"
                            + "    id INTEGER PRIMARY KEY,\n"
                            + "    mc_uuid TEXT NOT NULL,\n"
                            + "    kind TEXT NOT NULL CHECK (kind IN ('mute', 'warn', 'ban')),\n"
                            + "    provider TEXT NOT NULL,\n"
                            + "    reason TEXT NOT NULL DEFAULT '',\n"
                            + "    actor_id TEXT,\n"
                            + "    actor_name TEXT NOT NULL,\n"
                            + "    created_at INTEGER NOT NULL,\n"
                            + "    expires_at INTEGER,\n"
                            + "    revoked_at INTEGER,\n"
                            + "    revoked_by TEXT,\n"
                            + "    delivered_at INTEGER\n"
                            + ")",
                    "CREATE INDEX punishments_player ON punishments (mc_uuid, created_at)",
                    "CREATE INDEX punishments_live_mutes ON punishments (expires_at) "
                            + "WHERE kind = 'mute' AND revoked_at IS NULL"),

            // 4 — the player database: who has joined, under what names, when,
            //     how long they played, alt groups and staff notes.
            List.of(
                    "CREATE TABLE players (\n"
                            + "    mc_uuid TEXT PRIMARY KEY,\n"
                            + "    name TEXT NOT NULL,\n"
                            + "    first_seen INTEGER NOT NULL,\n"
                            + "    last_seen INTEGER NOT NULL,\n"
                            + "    play_seconds INTEGER NOT NULL DEFAULT 0\n"
                            + ") WITHOUT ROWID",
                    "CREATE INDEX players_last_seen ON players (last_seen)",

                    // every name a UUID has shown up under
                    "CREATE TABLE player_names (\n"
                            + "    mc_uuid TEXT NOT NULL,\n"
                            + "    name TEXT NOT NULL,\n"
                            + "    first_seen INTEGER NOT NULL,\n"
                            + "    last_seen INTEGER NOT NULL,\n"
                            + "    PRIMARY KEY (mc_uuid, name)\n"
                            + ") WITHOUT ROWID",

                    "CREATE TABLE player_sessions (\n"
                            + "    id INTEGER PRIMARY KEY,\n"
                            + "    mc_uuid TEXT NOT NULL,\n"
                            + "    joined_at INTEGER NOT NULL,\n"
                            + "    left_at INTEGER,\n"
                            + "    ip TEXT,\n"
                            + "    ip_hash TEXT\n"
                            + ")",
                    "CREATE INDEX player_sessions_player ON player_sessions (mc_uuid, joined_at)",
                    "CREATE INDEX player_sessions_ip_hash ON player_sessions (ip_hash) "
                            + "WHERE ip_hash IS NOT NULL",
                    "CREATE INDEX player_sessions_open ON player_sessions (mc_uuid) "
                            + "WHERE left_at IS NULL",
                    // partial indexes over sessions that still carry an
                    // address, ordered by when they closed.
                    "CREATE INDEX player_sessions_ip_kept ON player_sessions (left_at) "
                            + "WHERE ip IS NOT NULL",
                    "CREATE INDEX player_sessions_hash_kept ON player_sessions (left_at) "
                            + "WHERE ip_hash IS NOT NULL",

                    // alt groups: player ↔ group.
                    "CREATE TABLE player_alts (\n"
                            + "    mc_uuid TEXT PRIMARY KEY,\n"
                            + "    group_id TEXT NOT NULL,\n"
                            + "    linked_by TEXT,\n"
                            + "    linked_at INTEGER NOT NULL\n"
                            + ") WITHOUT ROWID",
                    "CREATE INDEX player_alts_group ON player_alts (group_id)",

                    // staff annotations on players.
                    "CREATE TABLE player_notes (\n"
                            + "    id INTEGER PRIMARY KEY,\n"
                            + "    mc_uuid TEXT NOT NULL,\n"
                            + "    author_id TEXT,\n"
                            + "    author_name TEXT NOT NULL,\n"
                            + "    body TEXT NOT NULL,\n"
                            + "    created_at INTEGER NOT NULL\n"
                            + ")",
                    "CREATE INDEX player_notes_player ON player_notes (mc_uuid, created_at)",

                    // audit entries looked up by target
                    "CREATE INDEX audit_logs_target ON audit_logs (target)"),

            // 5 — chat log: what was typed, by whom, when, whether it was
            //     cancelled and how many received it.
            List.of(
                    "CREATE TABLE chat_messages (\n"
                            + "    id INTEGER PRIMARY KEY,\n"
                            + "    mc_uuid TEXT NOT NULL,\n"
                            + "    name TEXT NOT NULL,\n"
                            + "    text TEXT NOT NULL,\n"
                            + "    cancelled INTEGER NOT NULL,\n"
                            + "    recipients INTEGER NOT NULL,\n"
                            + "    sent_at INTEGER NOT NULL\n"
                            + ")",
                    "CREATE INDEX chat_messages_player ON chat_messages (mc_uuid, id)",
                    "CREATE INDEX chat_messages_sent_at ON chat_messages (sent_at)"),

            // 6 — the staff registry: one row per staff account with its role.
            List.of(
                    "CREATE TABLE staff (\n"
                            + "    id TEXT PRIMARY KEY,\n"
                            + "    name TEXT NOT NULL,\n"
                            + "    role TEXT NOT NULL CHECK (role IN ('owner', 'admin', 'moderator', 'viewer')),\n"
                            + "    first_seen INTEGER NOT NULL,\n"
                            + "    last_seen INTEGER NOT NULL\n"
                            + ") WITHOUT ROWID",
                    // audit history per actor, and by action
                    "CREATE INDEX audit_logs_actor ON audit_logs (actor_id, created_at)",
                    "CREATE INDEX audit_logs_action ON audit_logs (action)"));

    /**
     * Only static members are used; no instance is ever made.
     */
    private Migrations() {}

    /** The schema version a database declares (0 = fresh). */
    static int version(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("PRAGMA user_version")) {
            rows.next();
            return rows.getInt(1);
        }
    }

    /** Run every step past the declared version, each committed on its own,
     *  refusing outright when the database is newer than the code. */
    static void apply(Connection connection, List<List<String>> steps) throws SQLException {
        // The stored version doubles as the index of the first list to run. A database at version
        // 2 has lists 0 and 1 applied, so work starts at index 2, which is version 3.
        int current = version(connection);
        // When current equals the list length the loop below runs zero times and nothing changes.
        // Only a larger value is an error, such as a database at 7 when the code has six lists.
        // The check comes before setAutoCommit, so a refused connection is left exactly as it was
        // passed in.
        if (current > steps.size()) {
            // The message carries both numbers, for instance "schema 7, this version knows up to
            // 6".
            throw new SQLException("the database was made by a newer Helmsman (schema "
                    + current + ", this version knows up to " + steps.size() + ")");
        }
        // With autocommit off, a list's statements and its version stamp become one unit. Because
        // SQLite DDL is transactional, a failure midway leaves no half-built version behind.
        connection.setAutoCommit(false);
        // One Statement is reused for every list, and it is closed before the finally block
        // restores autocommit.
        try (Statement statement = connection.createStatement()) {
            // The loop variable is a list index, and version + 1 is the version that list reaches.
            // With current 4 and six lists, indexes 4 and 5 run, stamping 5 and then 6.
            for (int version = current; version < steps.size(); version++) {
                // Statements within a list run in the order written, which matters because an
                // index must follow the table it covers.
                for (String sql : steps.get(version)) {
                    // Each string holds one statement; the number of strings differs from list to
                    // list.
                    statement.execute(sql);
                }
                // PRAGMA takes no bind parameters; the version is an int.
                statement.execute("PRAGMA user_version = " + (version + 1));
                // Committing after each list, rather than once at the end, keeps finished versions
                // if a later list fails. The version stamp is committed with its list, so the next
                // call to apply resumes at the list that failed instead of repeating earlier ones.
                connection.commit();
            }
        } catch (SQLException cause) {
            // Rollback discards only the current, uncommitted list and its stamp. Lists committed
            // on earlier passes of the loop stay applied.
            connection.rollback();
            // The original exception is rethrown unchanged, so callers see the SQL error that
            // stopped the migration.
            throw cause;
        } finally {
            // This runs on success and on failure, so the connection leaves apply in autocommit
            // mode. After a commit or rollback there is no open transaction for this call to
            // settle.
            connection.setAutoCommit(true);
        }
    }
}
