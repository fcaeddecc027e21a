/*
 * Serves three routes for the staff table: listing its members, removing one, and an activity
 * report. Removal finds the member, requires the caller's role to outrank the target's, and calls
 * web.revoke for that member. It then deletes the row and writes an audit entry in a single store
 * write before it broadcasts. The report tallies audit rows and play sessions per member inside a
 * time window. The members query supplies both the set of ids and the output order.
 */
package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.auth.Sessions;
import io.github.elvato.helmsman.command.CommandFilter;
import io.github.elvato.helmsman.net.Protocol;
import io.github.elvato.helmsman.store.Store;
import io.github.elvato.helmsman.web.HttpError;
import io.github.elvato.helmsman.web.Request;
import io.github.elvato.helmsman.web.Router;
import io.github.elvato.helmsman.web.Web;
import io.github.elvato.helmsman.web.WebFeature;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Staff members and their activity. The staff list is the {@code staff} table; the activity report
 * counts each member's punishments and risky commands from the audit log and their play time from the
 * recorded sessions.
 */
public final class StaffRoutes implements WebFeature {

    // The action kinds the scoreboard tallies. Their order fixes the key order of each member's
    // actions object.
    static final List<String> KINDS = List.of("kick", "ban", "mute", "warn");

    // Dashboard audit actions, folded onto a scoreboard column.
    private static final Map<String, String> DASHBOARD_KINDS = Map.of(
            "command.kick", "kick",
            "command.ban", "ban",
            "punish.mute", "mute",
            "punish.warn", "warn");

    // In-game command labels, folded onto a scoreboard column.
    static final Map<String, String> IN_GAME_KINDS = Map.of(
            "kick", "kick",
            "ban", "ban",
            "tempban", "ban",
            "ban-ip", "ban",
            "ipban", "ban",
            "tempipban", "ban",
            "mute", "mute",
            "tempmute", "mute",
            "warn", "warn");

    private final LocalHub hub;
    private final Store store;
    private final String serverId;
    /**
     * Assigned in register and used by remove for web.revoke.
     */
    private Web web;

    public StaffRoutes(LocalHub hub, Store store, UUID serverId) {
        this.hub = hub;
        this.store = store;
        this.serverId = serverId.toString();
    }

    @Override
    public void register(Router router, Web web) {
        this.web = web;
        router.add("GET", "/api/servers/{server}/members", Role.VIEWER, this::list);
        router.add("DELETE", "/api/servers/{server}/members/{member}", Role.ADMIN, this::remove);
        router.add("GET", "/api/servers/{server}/staff-activity", Role.ADMIN, this::activity);
    }

    private void list(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);
        JsonArray members = new JsonArray();
        for (Member m : store.read(StaffRoutes::members)) {
            JsonObject o = new JsonObject();
            o.addProperty("user_id", m.id());
            o.addProperty("name", m.name());
            o.addProperty("role", m.role().wire());
            // first_seen is stored as epoch milliseconds and sent as an ISO-8601 instant.
            o.addProperty("created_at", Instant.ofEpochMilli(m.firstSeen()).toString());
            members.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("members", members);
        req.json(200, body);
    }

    private void remove(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);

        String id = req.param("member");
        // Reads the whole staff list and matches the id exactly; an unknown id gives a 404.
        Member target = store.read(c -> members(c).stream()
                .filter(m -> m.id().equals(id))
                .findFirst()
                .orElse(null));
        if (target == null) throw new HttpError(404, "not_found");

        Sessions.Session s = req.session();
        // Roles are compared by their declaration order in Role. The caller must rank strictly
        // above the target, so equal roles, including a caller removing themselves, get a 403.
        if (s.role().ordinal() <= target.role().ordinal()) throw new HttpError(403, "forbidden");

        web.revoke(target.id());
        JsonObject params = new JsonObject();
        params.addProperty("role", target.role().wire());
        params.addProperty("name", target.name());
        // The role and name go into the params here because the staff row is deleted below and
        // these values can no longer be read from it afterwards.
        AuditLog.Entry by = new AuditLog.Entry(
                s.playerUuid() == null ? "console" : s.playerUuid(),
                s.playerName(),
                req.clientIp(),
                "member.remove",
                target.id(),
                params,
                null);
        long now = hub.now();
        // The delete and the audit insert run in the same write callback, and join blocks until it
        // finishes, so the response is sent only after both are done and a failure propagates to
        // the route.
        store.write(c -> {
                    try (PreparedStatement p = c.prepareStatement("DELETE FROM staff WHERE id = ?")) {
                        p.setString(1, target.id());
                        p.executeUpdate();
                    }
                    AuditLog.insert(c, now, by, "succeeded");
                    return null;
                })
                .join();
        hub.broadcast(Protocol.envelope("audit.new", new JsonObject()));
        req.noContent();
    }

    private void activity(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);
        long days = OverviewRoutes.number(req, "days", 7, 1, 90);
        long now = hub.now();
        // The window ends at now and reaches back the given number of days; for example, days=7
        // makes since equal to now minus 604,800,000 ms.
        long since = now - TimeUnit.DAYS.toMillis(days);

        JsonArray members = new JsonArray();
        for (Activity a : store.read(c -> activity(c, since, now))) {
            JsonObject o = new JsonObject();
            o.addProperty("user_id", a.member.id());
            o.addProperty("name", a.member.name());
            o.addProperty("role", a.member.role().wire());
            JsonObject actions = new JsonObject();
            // Keys come out in KINDS order because counts is a LinkedHashMap seeded in that order.
            a.counts.forEach(actions::addProperty);
            o.add("actions", actions);
            o.addProperty("risky", a.risky);
            o.addProperty("play_seconds", a.playSeconds);
            o.addProperty(
                    "last_active_at", a.lastActiveAt == null ? null : Instant.ofEpochMilli(a.lastActiveAt).toString());
            members.add(o);
        }
        JsonObject body = new JsonObject();
        body.addProperty("since", Instant.ofEpochMilli(since).toString());
        body.add("members", members);
        req.json(200, body);
    }

    /**
     * Mutable per-member tally that is filled while the two result sets are scanned.
     */
    static final class Activity {
        final Member member;
        final Map<String, Integer> counts = new LinkedHashMap<>();
        int risky;
        long playSeconds;
        Long lastActiveAt;

        Activity(Member member) {
            this.member = member;
            // Every kind is seeded at 0, so each member's actions object always has all four keys.
            KINDS.forEach(k -> counts.put(k, 0));
        }

        /**
         * Keeps the latest timestamp seen across audit rows and session ends.
         */
        void seen(long at) {
            if (lastActiveAt == null || at > lastActiveAt) lastActiveAt = at;
        }
    }

    /** Each member's audit rows, then their recorded sessions, between {@code since} and {@code now}. */
    static List<Activity> activity(Connection c, long since, long now) throws SQLException {
        // The LinkedHashMap keeps the order of the members query (first_seen, name, id), and that
        // order carries over to the report.
        Map<String, Activity> staff = new LinkedHashMap<>();
        for (Member m : members(c)) staff.put(m.id(), new Activity(m));
        // With no members the IN list would be empty, which is not valid SQL, so the method
        // returns early.
        if (staff.isEmpty()) return List.of();
        // Builds one placeholder per member; for example, three members give "?, ?, ?".
        String marks = String.join(", ", Collections.nCopies(staff.size(), "?"));

        // The window is half-open, from since up to but not including now. The command and the
        // length of the risky array are read out of the JSON params column.
        try (PreparedStatement s = c.prepareStatement("""
                SELECT actor_id, action, outcome, json_extract(params, '$.command'), json_array_length(params, '$.risky'), created_at
                FROM audit_logs WHERE actor_id IN (%s) AND created_at >= ? AND created_at < ?""".formatted(marks))) {
            int i = 1;
            // Parameters are bound in the same order as the placeholders: every member id first,
            // then since and now.
            for (String id : staff.keySet()) s.setString(i++, id);
            s.setLong(i++, since);
            s.setLong(i, now);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    Activity a = staff.get(r.getString(1));
                    // Every row in the window counts as activity, even one that adds to no tally.
                    a.seen(r.getLong(6));
                    String action = r.getString(2);
                    // For an "ingame.command" row that was not rejected, the label that
                    // CommandFilter.label derives from the command selects the column, so
                    // "tempban" counts as a ban. Any other action counts only if it succeeded and
                    // appears in DASHBOARD_KINDS. An unmapped label gives null and is not tallied.
                    String kind = "ingame.command".equals(action)
                            ? "rejected".equals(r.getString(3))
                                    ? null
                                    : IN_GAME_KINDS.get(CommandFilter.label(r.getString(4)))
                            : "succeeded".equals(r.getString(3))
                                    ? DASHBOARD_KINDS.get(action)
                                    : null;
                    if (kind != null) a.counts.merge(kind, 1, Integer::sum);
                    // Counts in-game command rows whose risky array is non-empty, including
                    // rejected ones. getInt returns 0 for SQL NULL, so a row without a risky array
                    // is not counted.
                    if ("ingame.command".equals(action) && r.getInt(5) > 0) a.risky++;
                }
            }
        }

        // Sessions are clamped to the requested window; one still open counts up to now.
        try (PreparedStatement s = c.prepareStatement(
                """
                SELECT mc_uuid, joined_at, left_at FROM player_sessions
                WHERE mc_uuid IN (%s) AND (left_at IS NULL OR left_at > ?) AND joined_at < ?"""
                        .formatted(marks))) {
            int i = 1;
            for (String id : staff.keySet()) s.setString(i++, id);
            s.setLong(i++, since);
            s.setLong(i, now);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    Activity a = staff.get(r.getString(1));
                    long left = r.getLong(3);
                    // wasNull refers to the getLong(3) call just above; a NULL left_at means the
                    // session is still open, so it ends at now.
                    left = r.wasNull() ? now : Math.min(left, now);
                    // The start is clamped to since, and seconds are truncated. For example, since
                    // at 1,000 s, a join at 400 s and a leave at 1,600 s add 600 seconds. The max
                    // with 0 keeps the added amount from going negative.
                    a.playSeconds += Math.max(
                            0, TimeUnit.MILLISECONDS.toSeconds(left - Math.max(r.getLong(2), since)));
                    // The clamped session end counts as the member's latest activity.
                    a.seen(left);
                }
            }
        }
        return new ArrayList<>(staff.values());
    }

    /**
     * Name ties sort without regard to case, and the final sort on id makes the order fully
     * deterministic.
     */
    static List<Member> members(Connection c) throws SQLException {
        List<Member> list = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement(
                        "SELECT id, name, role, first_seen, last_seen FROM staff ORDER BY first_seen, name COLLATE NOCASE, id");
                ResultSet r = s.executeQuery()) {
            while (r.next()) {
                list.add(
                        new Member(r.getString(1), r.getString(2), Role.fromWire(r.getString(3)), r.getLong(4), r.getLong(5)));
            }
        }
        return list;
    }

    /**
     * firstSeen and lastSeen are epoch milliseconds.
     */
    record Member(String id, String name, Role role, long firstSeen, long lastSeen) {}
}
