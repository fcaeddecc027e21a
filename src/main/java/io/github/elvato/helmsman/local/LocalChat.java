/*
 * Stores relayed chat batches in chat_messages while the chat_log setting is on, deletes old rows
 * on each hourly hub event, and serves a paged, filterable history to moderators. listen() must be
 * called before anything is recorded or purged; it subscribes both handlers to the hub, whose
 * observers run on the hub's worker thread. Settings are read at each batch, purge and page
 * request, so a changed setting applies to the next one. The page handler checks its query
 * parameters, asks lines() for one row beyond the page size, and uses that extra row to decide the
 * next_before cursor.
 */
package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.net.Messages;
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
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Chat history served from the local store.
 *
 * <p>Chat batches relayed by the plugin are written while the {@code chat_log} setting is on, and
 * purged hourly once older than {@code chat_retention_days}.</p>
 */
public final class LocalChat implements WebFeature {

    /**
     * Caps both the length of the search text and the page size.
     */
    static final int MAX_QUERY = 100;

    private final LocalHub hub;
    private final Store store;
    private final LocalSettings settings;
    private final String serverId;

    record Line(long id, UUID player, String name, String text,
                boolean cancelled, int recipients, long sentAt) {}

    public LocalChat(LocalHub hub, Store store, LocalSettings settings, UUID serverId) {
        this.hub = hub;
        this.store = store;
        this.settings = settings;
        // Kept in string form for the server check that page runs first.
        this.serverId = serverId.toString();
    }

    public void listen() {
        hub.observe("chat.batch", this::onBatch);
        // The hub emits HOUR once, on the first metrics minute it saves in a new hour, so purging
        // follows metric traffic rather than a timer.
        hub.observe(LocalHub.HOUR, data -> purge());
    }

    @Override
    public void register(Router router, Web web) {
        router.add("GET", "/api/servers/{server}/chat", Role.MODERATOR, this::page);
    }

    private void onBatch(JsonObject data) {
        // Batches arriving while logging is switched off are dropped.
        if (!settings.current().get("chat_log").getAsBoolean()) return;

        // Parsed before the write so the store callback only binds values.
        List<Messages.ChatLine> lines = Messages.chatBatch(data);
        store.write(c -> {
            try (PreparedStatement s = c.prepareStatement(
                    "INSERT INTO chat_messages (mc_uuid, name, text, cancelled, recipients, sent_at)\n"
                  + "VALUES (?, ?, ?, ?, ?, ?)")) {
                for (Messages.ChatLine l : lines) {
                    s.setString(1, l.uuid().toString());
                    s.setString(2, l.name());
                    s.setString(3, l.text());
                    s.setBoolean(4, l.cancelled());
                    s.setInt(5, l.recipients());
                    s.setLong(6, l.at());
                    s.addBatch();
                }
                // The whole batch goes to the database in one executeBatch call.
                s.executeBatch();
            }
            return null;
        });
    }

    private void purge() {
        // Example: with chat_retention_days 7 and now T, before is T minus 604,800,000 ms, and
        // only rows whose sent_at is strictly earlier are deleted.
        long before = hub.now() - TimeUnit.DAYS.toMillis(settings.current().get("chat_retention_days").getAsInt());
        store.write(c -> {
            try (PreparedStatement s = c.prepareStatement("DELETE FROM chat_messages WHERE sent_at < ?")) {
                s.setLong(1, before);
                s.executeUpdate();
            }
            return null;
        });
    }

    // ---- route ----

    private void page(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);

        String q = Objects.requireNonNullElse(req.query("q"), "");
        if (q.length() > MAX_QUERY) throw new HttpError(422, "invalid_query");

        UUID player;
        try {
            // An absent player parameter means no player filter; a malformed UUID becomes the same
            // 422 as an overlong query.
            player = req.query("player") == null ? null : UUID.fromString(req.query("player"));
        } catch (IllegalArgumentException e) {
            throw new HttpError(422, "invalid_query");
        }

        // before is a row id cursor; when it is absent the page starts at the newest row.
        Long before = req.query("before") == null ? null : OverviewRoutes.number(req, "before", 0, 1, Long.MAX_VALUE);
        int limit = (int) OverviewRoutes.number(req, "limit", 50, 1, MAX_QUERY);

        // One extra row tells whether another page follows.
        List<Line> rows = store.read(c -> lines(c, player, q.strip(), before, limit + 1));

        JsonArray items = new JsonArray();
        for (Line l : rows.subList(0, Math.min(limit, rows.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", l.id());
            o.addProperty("uuid", l.player().toString());
            o.addProperty("name", l.name());
            o.addProperty("text", l.text());
            o.addProperty("cancelled", l.cancelled());
            o.addProperty("recipients", l.recipients());
            o.addProperty("sent_at", Instant.ofEpochMilli(l.sentAt()).toString());
            items.add(o);
        }

        JsonObject f = settings.current();
        JsonObject body = new JsonObject();
        body.add("items", items);
        // Example: with limit 50 and 51 rows returned, next_before is the id of the 50th row, the
        // last one shown, so a request with that value continues with smaller ids; 50 or fewer
        // rows gives null and ends paging.
        body.addProperty("next_before", rows.size() > limit ? rows.get(limit - 1).id() : null);
        // Lets the view tell a disabled log from one that retention has emptied.
        body.addProperty("enabled", f.get("chat_log").getAsBoolean());
        body.addProperty("retention_days", f.get("chat_retention_days").getAsInt());
        req.json(200, body);
    }

    static List<Line> lines(Connection c, UUID player, String q, Long before, int limit) throws SQLException {
        // WHERE 1 = 1 lets each optional filter start with AND; args gathers values in the same
        // order as the placeholders.
        StringBuilder sql = new StringBuilder(
                "SELECT id, mc_uuid, name, text, cancelled, recipients, sent_at FROM chat_messages WHERE 1 = 1");
        List<Object> args = new ArrayList<>();

        if (player != null) { sql.append(" AND mc_uuid = ?"); args.add(player.toString()); }
        // The LIKE pattern comes from PlayerRecords.contains, with backslash declared as the
        // escape character.
        if (!q.isEmpty())   { sql.append(" AND text LIKE ? ESCAPE '\\'"); args.add(PlayerRecords.contains(q)); }
        if (before != null) { sql.append(" AND id < ?"); args.add(before); }

        // Descending id order pairs with the id < cursor, so each page continues where the
        // previous one stopped.
        sql.append(" ORDER BY id DESC LIMIT ?");
        args.add(limit);

        List<Line> list = new ArrayList<>();
        try (PreparedStatement s = c.prepareStatement(sql.toString())) {
            // setObject binds the String, Long and Integer values at their one-based placeholder
            // positions.
            for (int i = 0; i < args.size(); i++) s.setObject(i + 1, args.get(i));

            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    list.add(new Line(r.getLong(1), UUID.fromString(r.getString(2)), r.getString(3),
                            r.getString(4), r.getBoolean(5), r.getInt(6), r.getLong(7)));
                }
            }
        }
        return list;
    }
}
