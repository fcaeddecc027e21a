/*
 * Writes audit rows into audit_logs and reads them back as Gson JSON, either as a keyset-paginated
 * feed or as the rows about given players. Both readers apply the SHOWN filter, which drops an
 * 'issued' row once its command_id has a row with another outcome, and both build items through
 * entry. page walks ids downwards: it fetches one row past the limit and returns the last kept id
 * as next_before for the following call. params is stored as JSON text and parsed back when read.
 */
package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The audit log table: inserts, the paginated history and the per-player view. */
final class AuditLog {
    /** One row to write. command_id ties together the rows of one command. */
    record Entry(
            String actorId,
            String actorName,
            String actorIp,
            String action,
            String target,
            JsonObject params,
            String commandId) {
        /**
         * Records are immutable, so replacing params means building a copy with every other field
         * unchanged.
         */
        Entry withParams(JsonObject other) {
            return new Entry(actorId, actorName, actorIp, action, target, other, commandId);
        }
    }

    private AuditLog() {}

    /**
     * What the feed shows: an 'issued' row is hidden once another row with the same command_id
     * has a different outcome.
     */
    static final String SHOWN =
            " NOT (outcome = 'issued' AND EXISTS (SELECT 1 FROM audit_logs r"
                    + " WHERE r.command_id = a.command_id AND r.outcome <> 'issued'))";

    /**
     * at lands in created_at, which entry later reads as epoch milliseconds; e.params() must be
     * non-null because its toString is stored.
     */
    static void insert(Connection c, long at, Entry e, String outcome) throws SQLException {
        try (PreparedStatement s =
                c.prepareStatement(
                        """
                INSERT INTO audit_logs (created_at, actor_id, actor_name, actor_ip, action, target, params,
                                        command_id, outcome)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""")) {
            s.setLong(1, at);
            s.setString(2, e.actorId());
            s.setString(3, e.actorName());
            s.setString(4, e.actorIp());
            s.setString(5, e.action());
            s.setString(6, e.target());
            s.setString(7, e.params().toString());
            s.setString(8, e.commandId());
            s.setString(9, outcome);
            s.executeUpdate();
        }
    }

    // History filters: action-prefix buckets, plus the "risky" filter over ingame.command rows.
    static final Map<String, List<String>> CATEGORIES = Map.of(
            "commands", List.of("command.%", "ingame.%", "punish.%"),
            "staff", List.of("member.%", "settings.%", "player.%", "alerts.%", "export.%"));
    static final String RISKY = "risky";

    /** A page of rows, newest first. before = next_before from the previous page. */
    static JsonObject page(
            Connection c, Long before, int limit, boolean showIp, String category, String actor)
            throws SQLException {
        var items = new JsonArray();
        boolean more = false;
        // The table alias a in the query below is needed because SHOWN's subquery refers to
        // a.command_id.
        var where = new StringBuilder(" WHERE id < ? AND" + SHOWN);
        var args = new ArrayList<Object>(
                List.of(before == null ? Long.MAX_VALUE : before));
        if (actor != null) {
            where.append(" AND actor_id = ?");
            args.add(actor);
        }
        if (RISKY.equals(category)) {
            where.append(" AND action = 'ingame.command' AND json_array_length(params, '$.risky') > 0");
        } else if (category != null) {
            // category must be null, RISKY or a key of CATEGORIES; any other value leaves prefixes
            // null and the call fails here.
            var prefixes = CATEGORIES.get(category);
            where.append(" AND (").append(String.join(" OR ",
                    Collections.nCopies(prefixes.size(), "action LIKE ?"))).append(")");
            // For "staff" the clause becomes five "action LIKE ?" joined by OR, and the five
            // patterns are appended in the same order.
            args.addAll(prefixes);
        }
        // Asking for one extra row lets the loop tell whether another page exists without a
        // separate count.
        args.add(limit + 1);
        try (PreparedStatement s = c.prepareStatement(
                "SELECT id, created_at, action, outcome, actor_id, actor_name, actor_ip, target,"
                        + " params, command_id FROM audit_logs a"
                        + where
                        + " ORDER BY id DESC LIMIT ?")) {
            // args order matches the placeholders: cursor, then actor if set, then category
            // prefixes, then the limit.
            for (int i = 0; i < args.size(); i++) s.setObject(i + 1, args.get(i));
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    // With limit 50, rows 1 to 50 are kept; a 51st only sets more and is dropped.
                    if (items.size() == limit) {
                        more = true;
                        break;
                    }
                    items.add(entry(r, showIp));
                }
            }
        }
        var page = new JsonObject();
        page.add("items", items);
        // Passing this id back as before resumes strictly below it; it is null when no further row
        // exists.
        page.addProperty(
                "next_before", more ? items.get(limit - 1).getAsJsonObject().get("id").getAsLong() : null);
        return page;
    }

    /**
     * Rows about the given players: kick / ban / unban and punish.* rows targeting one of them,
     * plus ingame.command rows with a kick effect on one of them, matched over the params JSON.
     */
    static JsonArray ofPlayers(Connection c, List<UUID> ids, int limit, boolean showIp) throws SQLException {
        var items = new JsonArray();
        String marks = String.join(", ", Collections.nCopies(ids.size(), "?"));
        // AND binds tighter than OR, so the WHERE is (kick/ban/unban or punish.% with a listed
        // target) OR (ingame.command with a kick effect on a listed uuid), and SHOWN applies to
        // both branches.
        try (PreparedStatement s = c.prepareStatement(
                "SELECT id, created_at, action, outcome, actor_id, actor_name, actor_ip, target,"
                        + " params, command_id FROM audit_logs a"
                        + " WHERE ((action IN ('command.kick', 'command.ban', 'command.unban')"
                        + " OR action LIKE 'punish.%') AND target IN (" + marks + ")"
                        + " OR action = 'ingame.command' AND EXISTS ("
                        + " SELECT 1 FROM json_each(a.params, '$.effects') e"
                        + " WHERE json_extract(e.value, '$.kind') = 'kick'"
                        + " AND json_extract(e.value, '$.target_uuid') IN (" + marks + ")"
                        + ")) AND" + SHOWN + " ORDER BY id DESC LIMIT ?")) {
            // With n ids, placeholders 1..n fill target IN, n+1..2n fill target_uuid IN, and 2n+1
            // takes the limit.
            int i = 1;
            // The ids fill both IN lists.
            for (int twice = 0; twice < 2; twice++)
                for (UUID id : ids) s.setString(i++, id.toString());
            // No extra row is fetched here: this view does not paginate, so at most limit rows
            // return.
            s.setInt(i, limit);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) items.add(entry(r, showIp));
            }
        }
        return items;
    }

    private static JsonObject entry(ResultSet r, boolean showIp) throws SQLException {
        var o = new JsonObject();
        o.addProperty("id", r.getLong("id"));
        // Epoch milliseconds become an ISO-8601 UTC string, e.g. 0 gives "1970-01-01T00:00:00Z".
        o.addProperty("created_at", Instant.ofEpochMilli(r.getLong("created_at")).toString());
        o.addProperty("action", r.getString("action"));
        o.addProperty("outcome", r.getString("outcome"));
        String actorId = r.getString("actor_id");
        // Without an actor_id the actor is JSON null, so actor_name is not emitted for such rows.
        if (actorId == null) {
            o.add("actor", null);
        } else {
            var actor = new JsonObject();
            actor.addProperty("id", actorId);
            actor.addProperty("name", r.getString("actor_name"));
            o.add("actor", actor);
        }
        // The IP is only revealed when showIp is set.
        o.addProperty("actor_ip", showIp ? r.getString("actor_ip") : null);
        o.addProperty("target", r.getString("target"));
        // params is returned as a parsed JSON tree, not a string; text that is not valid JSON
        // makes the parse throw.
        o.add("params", JsonParser.parseString(r.getString("params")));
        o.addProperty("command_id", r.getString("command_id")); // groups rows of one command
        return o;
    }
}
