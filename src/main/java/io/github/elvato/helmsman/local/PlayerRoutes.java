/*
 * Serves the player pages of one server's web API: search, a profile, alt links, notes, erasure
 * and a ZIP export of chosen datasets. Every handler first checks the path's server against this
 * server's id, then reads or writes through the store with a lambda over a JDBC connection. Writes
 * return null on success or an error code string, which change() turns into an HTTP error or a
 * 204. Each successful change writes an audit row inside the same write lambda and then broadcasts
 * an empty "audit.new" signal to connected clients.
 */
package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.auth.Sessions;
import io.github.elvato.helmsman.net.Protocol;
import io.github.elvato.helmsman.store.Store;
import io.github.elvato.helmsman.web.HttpError;
import io.github.elvato.helmsman.web.Request;
import io.github.elvato.helmsman.web.Router;
import io.github.elvato.helmsman.web.Web;
import io.github.elvato.helmsman.web.WebFeature;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Player profiles: lookup with notes, IP history and same-address accounts,
 *  alt linking, notes, erasure and the Owner's ZIP export of a player's data. */
public final class PlayerRoutes implements WebFeature {

    /** The exportable datasets: one ZIP entry each. */
    static final List<String> EXPORT_ITEMS =
            List.of("summary", "sessions", "names", "notes", "kicks_and_bans", "chat");

    /**
     * Upper bound on a note body, counted in code points after stripping.
     */
    static final int MAX_NOTE = 1000;
    /**
     * Upper bound on the search text, counted in UTF-16 chars by String.length, so 65 chars
     * answers 422 before any database work.
     */
    static final int MAX_QUERY = 64;
    /** How many punishment entries the profile shows. */
    static final int PUNISHMENTS_SHOWN = 50;

    /**
     * Supplies the clock, the online-player lookup, the server info and the broadcast channel.
     */
    private final LocalHub hub;
    private final Store store;
    private final LocalSettings settings;
    /**
     * Held as a string so each handler can compare it with the {server} path segment through
     * OverviewRoutes.checkServer.
     */
    private final String serverId;

    public PlayerRoutes(LocalHub hub, Store store, LocalSettings settings, UUID serverId) {
        this.hub = hub;
        this.store = store;
        this.settings = settings;
        this.serverId = serverId.toString();
    }

    @Override
    public void register(Router router, Web web) {
        // The search and profile routes need MODERATOR, alt link and unlink need ADMIN, and export
        // and erase need OWNER.
        String base = "/api/servers/{server}/players";
        router.add("GET", base, Role.MODERATOR, this::search);
        router.add("GET", base + "/{player}", Role.MODERATOR, this::detail);
        router.add("POST", base + "/{player}/alts", Role.ADMIN, this::link);
        router.add("DELETE", base + "/{player}/alts", Role.ADMIN, this::unlink);
        router.add("POST", base + "/{player}/notes", Role.MODERATOR, this::addNote);
        router.add("DELETE", base + "/{player}/notes/{note}", Role.MODERATOR, this::deleteNote);
        router.add("POST", base + "/{player}/export", Role.OWNER, this::export);
        router.add("POST", base + "/{player}/erase", Role.OWNER, this::erase);
    }

    // --- search ----------------------------------------------------------

    /** {@code GET .../players?q=}. A missing {@code q} searches with an empty
     *  string. */
    private void search(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);
        String q = Objects.requireNonNullElse(req.query("q"), "");
        // Checked before the store read, so an over-long query never reaches PlayerRecords.search.
        if (q.length() > MAX_QUERY) throw new HttpError(422, "invalid_query"); // abuse bound
        JsonArray list = store.read(c -> {
            JsonArray out = new JsonArray();
            for (PlayerRecords.Player p : PlayerRecords.search(c, q)) {
                JsonObject o = summary(p);
                // Indicators on results; the IP overlap itself needs admin and
                // lives in the profile.
                o.addProperty("linked_count", PlayerRecords.linked(c, p.uuid()).size());
                o.addProperty("same_address_count", PlayerRecords.sameAddress(c, p.uuid()).size());
                out.add(o);
            }
            return out;
        });
        req.json(200, list);
    }

    // --- profile ---------------------------------------------------------

    /** {@code GET .../players/{uuid}} — the profile. IP addresses and the
     *  same-address overlap are admin-only; notes carry their author and can be
     *  deleted by admins or by their author. */
    private void detail(Request req) throws Exception {
        UUID uuid = player(req);
        // Decides whether session IPs and the same-address list are filled in below.
        boolean admin = req.session().role().atLeast(Role.ADMIN);
        // Compared with each note's author id to set can_delete.
        String me = actorId(req.session());
        // Taken once before the read so the live mute check uses one fixed instant.
        long now = hub.now();
        JsonObject body = store.read(c -> {
            PlayerRecords.Player p = PlayerRecords.player(c, uuid);
            // A null here leaves body null and the handler answers 404.
            if (p == null) return null;
            JsonObject o = summary(p);
            JsonArray names = new JsonArray();
            for (PlayerRecords.Name n : PlayerRecords.names(c, uuid)) {
                JsonObject name = new JsonObject();
                name.addProperty("name", n.name());
                name.addProperty("first_seen", time(n.firstSeen()));
                name.addProperty("last_seen", time(n.lastSeen()));
                names.add(name);
            }
            o.add("names", names);
            JsonArray sessions = new JsonArray();
            for (PlayerRecords.Session s : PlayerRecords.sessions(c, uuid, PlayerRecords.SESSION_LIMIT)) {
                JsonObject session = new JsonObject();
                session.addProperty("joined_at", time(s.joinedAt()));
                // A missing leave time becomes JSON null, because Gson's addProperty stores a null
                // string as JsonNull.
                session.addProperty("left_at", s.leftAt() == null ? null : time(s.leftAt()));
                // Non-admins still get one entry per session, with only the IP set to null.
                session.addProperty("ip", admin ? s.ip() : null);
                sessions.add(session);
            }
            o.add("sessions", sessions);
            List<PlayerRecords.SameAddress> others = PlayerRecords.sameAddress(c, uuid);
            // The count is sent to every caller, while the list itself stays admin-only.
            o.addProperty("same_address_count", others.size());
            JsonArray same = new JsonArray(); // empty unless admin
            if (admin) {
                for (PlayerRecords.SameAddress other : others) {
                    JsonObject a = summary(other.player());
                    a.addProperty("shared_addresses", other.shared());
                    a.addProperty("last_shared_at", time(other.lastAt()));
                    same.add(a);
                }
            }
            o.add("same_address", same);
            List<PlayerRecords.Player> linked = PlayerRecords.linked(c, uuid);
            JsonArray links = new JsonArray();
            // Starts with the player and then gains each linked account, so the punishment list
            // covers the whole group; a player with two alts queries three UUIDs, capped at 50
            // entries.
            List<UUID> accounts = new ArrayList<>(List.of(uuid));
            for (PlayerRecords.Player l : linked) {
                links.add(summary(l));
                accounts.add(l.uuid());
            }
            o.add("linked", links);
            o.add("punishments", AuditLog.ofPlayers(c, accounts, PUNISHMENTS_SHOWN, admin));
            JsonArray notes = new JsonArray();
            for (PlayerRecords.Note n : PlayerRecords.notes(c, uuid)) {
                JsonObject note = new JsonObject();
                // Sent as a string; deleteNote parses it back with Long.parseLong.
                note.addProperty("id", Long.toString(n.id()));
                JsonObject author = new JsonObject();
                author.addProperty("id", n.authorId());
                author.addProperty("name", n.authorName());
                note.add("author", author);
                note.addProperty("body", n.body());
                note.addProperty("created_at", time(n.createdAt()));
                note.addProperty("can_delete",
                        admin || me.equals(n.authorId()));
                notes.add(note);
            }
            o.add("notes", notes);
            // Live mute and warnings.
            o.add("mute", LocalPunishments.liveMute(c, uuid, now));
            o.add("warnings", LocalPunishments.warnings(c, uuid));
            // Copies the current "providers" value from the settings into each profile.
            o.add("providers", settings.current().get("providers"));
            o.addProperty("shows_ip", admin); // explicit, so the UI never guesses
            return o;
        });
        if (body == null) throw new HttpError(404, "not_found");
        req.json(200, body);
    }

    // --- alts --------------------------------------------------------------

    /** {@code POST .../players/{uuid}/alts {uuid}} — an admin-asserted link row. */
    private void link(Request req) throws Exception {
        UUID uuid = player(req);
        // The body's "uuid" must be a JSON string holding a UUID, otherwise uuid() answers 422.
        UUID other = uuid(req.json().get("uuid"));
        // Linking a player to itself is refused before any write.
        if (other.equals(uuid)) throw new HttpError(422, "same_player");
        // Built outside the write so the session is read on the request's side; the params are
        // filled in once both names are known.
        AuditLog.Entry by = entry(req, "player.alt_link", uuid);
        long now = hub.now();
        change(store.write(c -> {
            PlayerRecords.Player a = PlayerRecords.player(c, uuid);
            PlayerRecords.Player b = PlayerRecords.player(c, other);
            // "not_found" maps to 404 in change().
            if (a == null || b == null) return "not_found";
            // A false result means the pair is already linked and maps to 409.
            if (!PlayerRecords.link(c, uuid, other, by.actorId(), now)) return "already_linked";
            JsonObject params = new JsonObject();
            params.addProperty("mc_name", a.name());
            params.addProperty("other", other.toString());
            params.addProperty("other_name", b.name());
            AuditLog.insert(c, now, by.withParams(params), "succeeded");
            return null;
        }).join(), req);
    }

    /** {@code DELETE .../players/{uuid}/alts} — unlinks the player; the audit
     *  line names it. */
    private void unlink(Request req) throws Exception {
        UUID uuid = player(req);
        AuditLog.Entry by = entry(req, "player.alt_unlink", uuid);
        long now = hub.now();
        change(store.write(c -> {
            // Looked up only for the audit name; when missing, nameOf records mc_name as null.
            PlayerRecords.Player a = PlayerRecords.player(c, uuid);
            // "not_linked" falls to the default branch in change() and answers 404.
            if (!PlayerRecords.unlink(c, uuid)) return "not_linked";
            AuditLog.insert(c, now, by.withParams(nameOf(a)), "succeeded");
            return null;
        }).join(), req);
    }

    // --- notes -------------------------------------------------------------

    /** {@code POST .../players/{uuid}/notes {body}}. */
    private void addNote(Request req) throws Exception {
        UUID uuid = player(req);
        JsonElement raw = req.json().get("body");
        // Anything but a JSON string, including a missing field, becomes an empty body and is
        // rejected just below.
        String body = raw instanceof JsonPrimitive p && p.isString()
                ? p.getAsString().strip() : "";
        // Counts code points so each emoji counts once: 1000 emoji are 2000 chars but pass.
        if (body.isEmpty() || body.codePointCount(0, body.length()) > MAX_NOTE) {
            throw new HttpError(422, "invalid_request");
        }
        // Captured outside the lambda so the note can store the author's display name.
        Sessions.Session s = req.session();
        AuditLog.Entry by = entry(req, "player.note_add", uuid);
        long now = hub.now();
        change(store.write(c -> {
            PlayerRecords.Player p = PlayerRecords.player(c, uuid);
            if (p == null) return "not_found";
            PlayerRecords.addNote(c, uuid, by.actorId(), s.playerName(), body, now);
            AuditLog.insert(c, now, by.withParams(nameOf(p)), "succeeded");
            return null;
        }).join(), req);
    }

    /** {@code DELETE .../players/{uuid}/notes/{note}}. Admin deletes any note,
     *  moderator their own; every delete writes the audit line. */
    private void deleteNote(Request req) throws Exception {
        UUID uuid = player(req);
        long id;
        try {
            // A non-numeric id answers the same 404 as an unknown one.
            id = Long.parseLong(req.param("note"));
        } catch (NumberFormatException e) {
            throw new HttpError(404, "not_found"); // not ours to distinguish
        }
        boolean admin = req.session().role().atLeast(Role.ADMIN);
        AuditLog.Entry by = entry(req, "player.note_delete", uuid);
        long now = hub.now();
        change(store.write(c -> {
            PlayerRecords.Note n = PlayerRecords.note(c, id);
            // The note must belong to the player in the path, so a note id cannot be deleted
            // through another player's URL.
            if (n == null || !n.player().equals(uuid)) return "not_found";
            // "forbidden" maps to 403 in change().
            if (!(admin || by.actorId().equals(n.authorId()))) return "forbidden";
            PlayerRecords.deleteNote(c, id);
            AuditLog.insert(c, now,
                    by.withParams(nameOf(PlayerRecords.player(c, uuid))), "succeeded");
            return null;
        }).join(), req);
    }

    // --- export ------------------------------------------------------------

    /** {@code POST .../players/{uuid}/export {items}} — the chosen datasets as
     *  a ZIP. Audited before the body is sent. */
    private void export(Request req) throws Exception {
        UUID uuid = player(req);
        // Validated before any read, so a bad item list answers 422 without touching the store.
        List<String> items = items(req.json().get("items"));
        JsonObject params = new JsonObject();
        JsonArray chosen = new JsonArray();
        items.forEach(chosen::add);
        params.add("items", chosen);
        // The audit params list the chosen items in request order with duplicates removed.
        AuditLog.Entry by = entry(req, "player.export", uuid).withParams(params);
        long now = hub.now();
        Map<String, byte[]> files = store.read(c -> {
            PlayerRecords.Player p = PlayerRecords.player(c, uuid);
            // A missing player yields a null map, answered with 404 below.
            return p == null ? null : files(c, p, items);
        });
        if (files == null) throw new HttpError(404, "not_found");
        // The audit row is written and awaited with join before the ZIP is built and sent.
        store.write(c -> {
            AuditLog.insert(c, now, by, "succeeded");
            return null;
        }).join();
        audited();
        req.bytes(200, "application/zip", ExportFiles.zip(files));
    }

    /** The ZIP entries for the ticked items. */
    private Map<String, byte[]> files(Connection c, PlayerRecords.Player p,
                                      List<String> items) throws SQLException {
        // Insertion order follows the if-blocks below, so ZIP entries always come in the order
        // summary, sessions, names, notes, kicks_and_bans, chat, whatever the request order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        UUID uuid = p.uuid();
        if (items.contains("summary")) {
            // One header row and a single data row.
            files.put("summary.csv", ExportFiles.csv(
                    List.of("uuid", "name", "first_seen", "last_seen",
                            "play_seconds", "server"),
                    List.of(Arrays.asList(uuid, p.name(), time(p.firstSeen()),
                            time(p.lastSeen()), p.playSeconds(), hub.info().name()))));
        }
        if (items.contains("sessions")) {
            List<List<Object>> rows = new ArrayList<>();
            // No cap here, unlike the profile's SESSION_LIMIT, and the IP is always included
            // because only owners reach this route.
            for (PlayerRecords.Session s : PlayerRecords.sessions(c, uuid, Integer.MAX_VALUE)) {
                // Arrays.asList is used because left_at can be null, which List.of would reject.
                rows.add(Arrays.asList(time(s.joinedAt()),
                        s.leftAt() == null ? null : time(s.leftAt()), s.ip()));
            }
            files.put("sessions.csv", ExportFiles.csv(
                    List.of("joined_at", "left_at", "ip"), rows));
        }
        if (items.contains("names")) {
            List<List<Object>> rows = new ArrayList<>();
            for (PlayerRecords.Name n : PlayerRecords.names(c, uuid)) {
                rows.add(List.of(n.name(), time(n.firstSeen()), time(n.lastSeen())));
            }
            files.put("names.csv", ExportFiles.csv(
                    List.of("name", "first_seen", "last_seen"), rows));
        }
        if (items.contains("notes")) {
            List<List<Object>> rows = new ArrayList<>();
            for (PlayerRecords.Note n : PlayerRecords.notes(c, uuid)) {
                // Only the time and text are exported; the author id and name are left out.
                rows.add(List.of(time(n.createdAt()), n.body())); // author stays internal
            }
            files.put("notes.csv", ExportFiles.csv(
                    List.of("created_at", "note"), rows));
        }
        if (items.contains("kicks_and_bans")) {
            List<List<Object>> rows = new ArrayList<>();
            // Only the player's own UUID is queried, so punishments of linked accounts are not
            // exported.
            for (JsonElement e : AuditLog.ofPlayers(c,
                    List.of(uuid), Integer.MAX_VALUE, false)) {
                JsonObject log = e.getAsJsonObject();
                JsonObject params = log.getAsJsonObject("params");
                // Arrays.asList again, since reason and duration are null when the audit params
                // lack them.
                rows.add(Arrays.asList(log.get("created_at").getAsString(),
                        log.get("action").getAsString(),
                        params.has("reason") ? params.get("reason").getAsString() : null,
                        params.has("duration_minutes")
                                ? params.get("duration_minutes").getAsLong() : null));
            }
            files.put("kicks_and_bans.csv", ExportFiles.csv(
                    List.of("created_at", "action", "reason", "duration_minutes"), rows));
        }
        if (items.contains("chat")) {
            List<List<Object>> rows = new ArrayList<>();
            for (LocalChat.Line l : LocalChat.lines(c, uuid, "", null,
                    Integer.MAX_VALUE).reversed()) { // lines come newest-first; export oldest first
                rows.add(List.of(time(l.sentAt()), l.name(), l.text(), l.cancelled()));
            }
            files.put("chat.csv", ExportFiles.csv(
                    List.of("sent_at", "name", "text", "cancelled"), rows));
        }
        return files;
    }

    // --- erase -------------------------------------------------------------

    /** {@code POST .../players/{uuid}/erase} — removes the record and audits
     *  the erasure. */
    private void erase(Request req) throws Exception {
        UUID uuid = player(req);
        AuditLog.Entry by = entry(req, "player.erase", uuid);
        long now = hub.now();
        change(store.write(c -> {
            // Checked first so erasing an unknown player answers 404 and writes no audit row.
            if (PlayerRecords.player(c, uuid) == null) return "not_found";
            PlayerRecords.erase(c, uuid);
            // Inserted after the erase within the same write lambda.
            AuditLog.insert(c, now, by, "succeeded");
            return null;
        }).join(), req);
    }

    // --- helpers -----------------------------------------------------------

    /** Maps a failed write to its error answer (or a 204 + the audit push). */
    private void change(String error, Request req) throws IOException {
        // Example: "already_linked" gives 409 and "forbidden" gives 403, while "not_found",
        // "not_linked" and any other code give 404, always with the code as the error text.
        if (error != null) {
            throw new HttpError(switch (error) {
                case "forbidden" -> 403;
                case "already_linked" -> 409;
                default -> 404;
            }, error);
        }
        // The broadcast happens only on success, after the write has completed.
        audited();
        req.noContent();
    }

    private void audited() {
        // The payload is empty; clients only learn that a new audit entry exists.
        hub.broadcast(Protocol.envelope("audit.new", new JsonObject()));
    }

    /** The shared player summary: identity, online marker, totals. */
    private JsonObject summary(PlayerRecords.Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", p.uuid().toString());
        o.addProperty("name", p.name());
        o.addProperty("first_seen", time(p.firstSeen()));
        o.addProperty("last_seen", time(p.lastSeen()));
        o.addProperty("play_seconds", p.playSeconds());
        // A player counts as online when the hub has a name for the UUID.
        o.addProperty("online", hub.playerName(p.uuid()) != null);
        return o;
    }

    private UUID player(Request req) {
        // The server check runs before the path UUID is parsed.
        OverviewRoutes.checkServer(req, serverId);
        // Wraps the path segment in a JsonPrimitive so the same parser serves both path and body
        // UUIDs.
        return uuid(new JsonPrimitive(req.param("player")));
    }

    private static UUID uuid(JsonElement value) {
        // Non-strings and strings that UUID.fromString rejects both end in the single 422 below.
        if (value instanceof JsonPrimitive p && p.isString()) {
            try {
                return UUID.fromString(p.getAsString());
            } catch (IllegalArgumentException ignored) {
                // answered below
            }
        }
        throw new HttpError(422, "invalid_request");
    }

    /** The exportable datasets to ZIP: a non-empty array of known item names. */
    private static List<String> items(JsonElement value) {
        // A LinkedHashSet drops duplicates but keeps first-seen order: ["chat","summary","chat"]
        // becomes [chat, summary].
        Set<String> items = new LinkedHashSet<>();
        if (value != null && value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) {
                if (e instanceof JsonPrimitive p && p.isString()
                        && EXPORT_ITEMS.contains(p.getAsString())) {
                    items.add(p.getAsString());
                } else {
                    // A single unknown or non-string item rejects the whole request.
                    throw new HttpError(422, "invalid_request");
                }
            }
        }
        // A missing field, a non-array or an empty array all end here with 422.
        if (items.isEmpty()) throw new HttpError(422, "invalid_request");
        return List.copyOf(items);
    }

    /** A partially-filled audit entry for this request — action and target
     *  vary per route, the actor is the session's player (or "console").
     *  `params` starts empty; routes that need more replace it via
     *  {@link AuditLog.Entry#withParams}. */
    private static AuditLog.Entry entry(Request req, String action, UUID target) {
        Sessions.Session s = req.session();
        return new AuditLog.Entry(actorId(s), s.playerName(), req.clientIp(),
                action, target.toString(), new JsonObject(), null);
    }

    private static String actorId(Sessions.Session s) {
        // A console session has no player UUID, so the literal "console" stands in as the actor.
        return s.playerUuid() == null ? "console" : s.playerUuid();
    }

    private static JsonObject nameOf(PlayerRecords.Player p) {
        JsonObject params = new JsonObject();
        // A null player still yields an object, with mc_name set to JSON null.
        params.addProperty("mc_name", p == null ? null : p.name());
        return params;
    }

    private static String time(long epochMillis) {
        // ISO-8601 in UTC: 0 becomes "1970-01-01T00:00:00Z".
        return Instant.ofEpochMilli(epochMillis).toString();
    }
}
