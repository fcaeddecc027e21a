/*
 * Serves a role-aware export dialog and the export itself for one server. The GET handler lists,
 * from the static DATASETS catalogue, each dataset the session's role reaches, with its columns
 * and scopes. The POST handler checks the request body and turns it into a Plan. It then commits
 * the audit row and streams a zip inside a read transaction. In the zip, write walks the plan's
 * datasets in request order, rows runs each dataset's query and hands over row maps, and line
 * renders them as CSV or JSONL. A single pseudonym table is shared across every file of one run.
 */
package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.store.Store;
import io.github.elvato.helmsman.web.HttpError;
import io.github.elvato.helmsman.web.Request;
import io.github.elvato.helmsman.web.Router;
import io.github.elvato.helmsman.web.Web;
import io.github.elvato.helmsman.web.WebFeature;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * CSV/JSONL export of the server's datasets, one file per dataset inside a zip. Each
 * column is gated to a minimum role; when pseudonymizing, {@code drop} columns are left
 * out entirely and {@code player}/{@code staff} columns are replaced by a pseudonym that
 * stays consistent for the whole run. The zip is streamed inside the request; the
 * request is recorded as an {@code export.create} audit entry before any byte leaves.
 */
public final class ExportRoutes implements WebFeature {

	/**
	 * One dataset column. {@code personal} is {@code player}/{@code staff} for identity
	 * fields ({@code key} names the row field holding the identity), {@code drop} for
	 * personal data that is left out when pseudonymizing, {@code null} for everything else.
	 */
	record Column(String name, String personal, String key, Role minRole) { }

	/** One dataset: who may see it, what it offers, which identities narrow it. */
	record Dataset(Role minRole, List<Column> columns, Set<String> scopes) { }

	/** The dataset catalogue, in file order. */
	static final Map<String, Dataset> DATASETS = datasets();

	/**
	 * Supplies the clock for the audit timestamp, the server name written into row data, and the
	 * notice of the audit entry.
	 */
	private final LocalHub hub;
	private final Store store;
	/**
	 * Kept as a string because it is only handed to OverviewRoutes.checkServer.
	 */
	private final String serverId;

	public ExportRoutes(LocalHub hub, Store store, UUID serverId) {
		this.hub = hub;
		this.store = store;
		this.serverId = serverId.toString();
	}

	@SuppressWarnings("DuplicatedCode") // literal table: the one place each export is named
	private static Map<String, Dataset> datasets() {
		// The LinkedHashMap keeps insertion order, which is the order the options dialog lists
		// datasets in. Its size also caps how many dataset keys one request may name.
		var d = new LinkedHashMap<String, Dataset>();
		// actor_name is keyed by actor_id, so both columns get the same pseudonym. For example,
		// actor "abc" maps to table key "staff:abc" for either column and therefore to one S-
		// value.
		d.put("audit", new Dataset(Role.VIEWER, List.of(
				plain("id"), plain("created_at"), plain("action"), plain("outcome"),
				staff("actor_id", "actor_id"), staff("actor_name", "actor_id"),
				drop("actor_ip", Role.ADMIN), drop("target", Role.VIEWER),
				drop("params", Role.VIEWER), plain("command_id")), Set.of("player", "staff")));
		d.put("metrics", new Dataset(Role.VIEWER, List.of(
				plain("minute"), plain("tps_avg"), plain("tps_min"), plain("mspt_avg"),
				plain("mspt_max"), plain("ram_used_max_mb"), plain("ram_max_mb"),
				plain("players_max")), Set.of()));
		d.put("lag_spikes", new Dataset(Role.VIEWER, List.of(
				plain("detected_at"), plain("duration_ms"), plain("peak_mspt"),
				plain("avg_mspt"), plain("players"), plain("gc_ms"),
				plain("worlds"), plain("details"), plain("profile")), Set.of()));
		d.put("sessions", new Dataset(Role.MODERATOR, List.of(
				player("player_uuid"), player("player_name"), plain("server"),
				plain("joined_at"), plain("left_at"), drop("ip", Role.ADMIN)), Set.of("player")));
		d.put("punishments", new Dataset(Role.MODERATOR, List.of(
				plain("created_at"), plain("kind"), player("player_uuid"), player("player_name"),
				plain("reason"), staff("actor_id", "actor_id"), staff("actor_name", "actor_id"),
				plain("provider"), plain("expires_at"), plain("revoked_at")), Set.of("player", "staff")));
		d.put("chat", new Dataset(Role.OWNER, List.of(
				plain("sent_at"), player("player_uuid"), player("player_name"),
				plain("server"), plain("text"), plain("cancelled"),
				plain("recipients")), Set.of("player")));
		// Each kind from StaffRoutes.KINDS becomes a column named with a trailing "s" (kind "kick"
		// gives "kicks"). rows builds its count keys the same way, so the two must stay in step.
		var activity = new ArrayList<>(List.of(staff("user_id", "user_id"), staff("name", "user_id"),
				plain("role")));
		StaffRoutes.KINDS.forEach(k -> activity.add(plain(k + "s")));
		activity.addAll(List.of(plain("risky_commands"), plain("play_seconds"), plain("last_active_at")));
		d.put("staff_activity", new Dataset(Role.ADMIN, List.copyOf(activity), Set.of("staff")));
		return Collections.unmodifiableMap(d);
	}

	private static Column plain(String name) { return new Column(name, null, null, Role.VIEWER); }

	/**
	 * The key is always player_uuid, so a player's name column is pseudonymized by the uuid and
	 * agrees with the uuid column.
	 */
	private static Column player(String name) { return new Column(name, "player", "player_uuid", Role.VIEWER); }

	private static Column staff(String name, String key) { return new Column(name, "staff", key, Role.VIEWER); }

	/**
	 * Only drop columns take a role other than VIEWER, so they are the only columns that can be
	 * hidden from a role that otherwise sees the dataset.
	 */
	private static Column drop(String name, Role minRole) { return new Column(name, "drop", null, minRole); }

	@Override
	public void register(Router router, Web web) {
		// The router requires only VIEWER. Dataset and column roles are enforced later, by options
		// and plan.
		router.add("GET", "/api/servers/{server}/export", Role.VIEWER, this::options);
		router.add("POST", "/api/servers/{server}/export", Role.VIEWER, this::export);
	}

	/** The columns one role may export of one dataset. */
	static List<String> columnsFor(String dataset, Role role) {
		// Catalogue order is kept. An unknown dataset fails on the null lookup, so callers pass
		// only catalogue keys. For example, a MODERATOR on sessions gets every column except ip,
		// which needs ADMIN.
		return DATASETS.get(dataset).columns().stream()
				.filter(c -> role.atLeast(c.minRole())).map(Column::name).toList();
	}

	/// --- the dialog's capabilities: what this role may export ---------------------

	private void options(Request req) throws IOException {
		OverviewRoutes.checkServer(req, serverId);
		var role = req.session().role();
		var datasets = new JsonArray();
		DATASETS.forEach((key, d) -> {
			// Datasets above the role are left out entirely rather than listed with no columns.
			if (!role.atLeast(d.minRole())) return;
			var o = new JsonObject();
			o.addProperty("key", key);
			var columns = new JsonArray();
			columnsFor(key, role).forEach(columns::add);
			o.add("columns", columns);
			var scopes = new JsonArray();
			// Sorted because Set.of has no defined iteration order, which keeps the response
			// stable.
			d.scopes().stream().sorted().forEach(scopes::add);
			o.add("scopes", scopes);
			datasets.add(o);
		});
		var body = new JsonObject();
		body.add("datasets", datasets);
		req.json(200, body);
	}

	/// --- the export itself --------------------------------------------------------

	private void export(Request req) throws Exception {
		OverviewRoutes.checkServer(req, serverId);
		var s = req.session();
		// Every validation error is thrown here, before the audit write, so a rejected request
		// leaves no audit entry.
		var plan = plan(req.json(), s.role());
		var params = new JsonObject();
		var chosen = new JsonArray();
		// The audit params record the resolved plan, not the raw body, so defaults such as format
		// csv appear in them.
		plan.columns().keySet().forEach(chosen::add);
		params.add("datasets", chosen);
		params.addProperty("start", Instant.ofEpochMilli(plan.start()).toString());
		params.addProperty("end", Instant.ofEpochMilli(plan.end()).toString());
		params.addProperty("player", plan.player() == null ? null : plan.player().toString());
		params.addProperty("staff", plan.staff());
		params.addProperty("format", plan.format());
		params.addProperty("pseudonymize", plan.pseudonymize());
		// one audit entry per request, written before any byte leaves
		var entry = new AuditLog.Entry(s.playerUuid() == null ? "console" : s.playerUuid(),
				s.playerName(), req.clientIp(), "export.create", null, params, null);
		long now = hub.now();
		// join blocks until the audit row is written, so the entry exists before streaming starts.
		// The outcome is fixed as succeeded here, whatever happens to the stream afterwards.
		store.write(conn -> { AuditLog.insert(conn, now, entry, "succeeded"); return null; }).join();
		hub.audited(entry, "succeeded");

		req.stream(200, "application/zip", out ->
				store.read(conn -> {
					// An IOException from writing is wrapped as UncheckedIOException to leave the
					// callback, while SQLException propagates unwrapped.
					try { write(conn, plan, out); return null; } catch (IOException e) { throw new UncheckedIOException(e); }
				}));
	}

	private static Plan plan(JsonObject body, Role role) {
		long start = time(body.get("start")), end = time(body.get("end"));
		// The period is half-open and must not be empty. An end equal to the start is rejected.
		if (end <= start) throw new HttpError(422, "invalid_period");
		// A missing or JSON-null player or staff field means no scope.
		UUID player = body.has("player") && !body.get("player").isJsonNull() ? uuid(body.get("player")) : null;
		String staff = body.has("staff") && !body.get("staff").isJsonNull() ? staffId(body.get("staff")) : null;
		if (player != null && staff != null) throw new HttpError(422, "one_scope_only");
		String scope = player != null ? "player" : staff != null ? "staff" : null;
		String format = body.has("format") ? string(body.get("format")) : "csv";
		if (!format.equals("csv") && !format.equals("jsonl")) throw new HttpError(422, "invalid_request");
		// Only a JSON boolean true turns pseudonymizing on. The string "true" or a number leaves
		// it off.
		boolean pseudonymize = body.has("pseudonymize") && body.get("pseudonymize") instanceof JsonPrimitive p && p.isBoolean() && p.getAsBoolean();

		// A columns field that is missing or not an object means every column the role allows, for
		// every dataset.
		var wanted = body.has("columns") && body.get("columns").isJsonObject() ? body.getAsJsonObject("columns") : new JsonObject();
		var keys = new LinkedHashSet<String>();
		// The size cap is checked before duplicates collapse. So ["audit","audit"] passes and
		// yields a single file.
		if (!(body.get("datasets") instanceof JsonArray list) || list.isEmpty() || list.size() > DATASETS.size())
			throw new HttpError(422, "invalid_request");
		list.forEach(e -> keys.add(string(e)));

		var columns = new LinkedHashMap<String, List<String>>();
		for (String key : keys) {
			var d = DATASETS.get(key);
			// Checks run in a fixed order: an unknown key gives 422, a role too low gives 403, and
			// a scope the dataset lacks gives 422. Metrics and lag_spikes have no scopes, so any
			// scope rejects them.
			if (d == null) throw new HttpError(422, "invalid_request");
			if (!role.atLeast(d.minRole())) throw new HttpError(403, "dataset_not_allowed");
			if (scope != null && !d.scopes().contains(scope)) throw new HttpError(422, "scope_not_supported");
			var allowed = columnsFor(key, role);
			List<String> chosen = allowed;
			// An explicit pick must be a non-empty array. Duplicates collapse and request order is
			// kept. A column above the role counts as unknown, so a VIEWER asking for audit
			// actor_ip gets unknown_column.
			if (wanted.has(key)) {
				if (!(wanted.get(key) instanceof JsonArray cols) || cols.isEmpty()) throw new HttpError(422, "invalid_request");
				var picked = new LinkedHashSet<String>();
				cols.forEach(c -> picked.add(string(c)));
				if (!allowed.containsAll(picked)) throw new HttpError(422, "unknown_column");
				chosen = List.copyOf(picked);
			}
			// pseudonymized exports leave `drop` columns out entirely
			columns.put(key, chosen.stream().filter(c -> !pseudonymize || !"drop".equals(column(key, c).personal())).toList());
		}
		return new Plan(start, end, player, staff, columns, format, pseudonymize);
	}

	private record Plan(long start, long end, UUID player, String staff,
			Map<String, List<String>> columns, String format, boolean pseudonymize) { }

	private void write(Connection c, Plan plan, OutputStream out) throws SQLException, IOException {
		// Because the table spans all files, one player carries the same pseudonym in sessions,
		// punishments and chat within a run. The values are random, so a second run gives
		// different ones.
		var pseudonyms = new HashMap<String, String>(); // per run, one table over all files
		// Closing the zip at the end writes its directory. Each dataset becomes an entry named
		// after its key and the format extension.
		var zip = new ZipOutputStream(out);
		for (var file : plan.columns().entrySet()) {
			String key = file.getKey();
			var cols = file.getValue();
			zip.putNextEntry(new ZipEntry(key + "." + plan.format()));
			// A CSV file begins with a byte-order mark and a header line of the column names.
			// JSONL files have no header.
			if (plan.format().equals("csv")) zip.write(("\ufeff" + ExportFiles.csvLine(cols)).getBytes(StandardCharsets.UTF_8));
			rows(c, key, plan, row -> {
				var values = new ArrayList<Object>();
				for (String name : cols) {
					var col = column(key, name);
					// The pseudonym comes from the value of the column's key field, not from the
					// column's own value, so player_name is replaced by the player_uuid's
					// pseudonym.
					values.add(plan.pseudonymize() && ("player".equals(col.personal()) || "staff".equals(col.personal()))
							? pseudonym(pseudonyms, col.personal(), row.get(col.key()))
							: ExportFiles.plain(row.get(name)));
				}
				zip.write(line(plan.format(), cols, values).getBytes(StandardCharsets.UTF_8));
			});
			zip.closeEntry();
		}
		zip.close();
	}

	private static String line(String format, List<String> columns, List<Object> values) {
		// In CSV, JSON values such as audit params are written as their JSON text. Other values go
		// to csvLine as they are.
		if (format.equals("csv"))
			return ExportFiles.csvLine(values.stream().map(v -> v instanceof JsonElement je ? je.toString() : v).toList());
		var o = new JsonObject();
		for (int i = 0; i < columns.size(); i++) {
			var v = values.get(i);
			// JSONL keeps types: null becomes JSON null, numbers and booleans stay unquoted, JSON
			// elements are embedded, and anything else becomes a string.
			o.add(columns.get(i), v == null ? JsonNull.INSTANCE
					: v instanceof JsonElement je ? je
					: v instanceof Number n ? new JsonPrimitive(n)
					: v instanceof Boolean b ? new JsonPrimitive(b)
					: new JsonPrimitive(v.toString()));
		}
		return o + "\n";
	}

	private static String pseudonym(Map<String, String> ids, String kind, Object key) {
		// An identity that is SQL NULL stays null rather than being given a pseudonym.
		if (key == null) return null;
		// The kind prefix in the table key keeps a player and a staff member with the same id
		// string apart. The value is P- or S- followed by the first 16 hex digits of a random
		// UUID.
		return ids.computeIfAbsent(kind + ":" + key,
				k -> (kind.equals("player") ? "P-" : "S-") + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
	}

	/// One dataset's rows within the plan's period and scope, each handed to `out`.

	private void rows(Connection c, String dataset, Plan plan, Rows out) throws SQLException, IOException {
		String server = hub.info().name();
		String player = plan.player() == null ? null : plan.player().toString();
		// Each query binds the period first and then its optional filters. The order of the names
		// passed to args must match the order of the appended placeholders: staff then player for
		// audit, player then staff for punishments.
		switch (dataset) {
			case "audit" -> query(c, // an issued command that later resolved shows only its outcome rows
					"SELECT id, created_at, action, outcome, actor_id, actor_name, actor_ip, target, params, command_id FROM audit_logs a "
					+ "WHERE created_at >= ? AND created_at < ? AND NOT (outcome = 'issued' AND EXISTS "
					+ "(SELECT 1 FROM audit_logs r WHERE r.command_id = a.command_id AND r.outcome <> 'issued'))"
					+ (plan.staff() != null ? " AND actor_id = ?" : "")
					+ (player != null ? " AND target = ?" : "") + " ORDER BY id",
					args(plan, plan.staff(), player), r -> out.each(row(
							"id", r.getLong(1), "created_at", iso(r, 2), "action", r.getString(3),
							"outcome", r.getString(4), "actor_id", r.getString(5),
							"actor_name", r.getString(6), "actor_ip", r.getString(7),
							"target", r.getString(8), "params", JsonParser.parseString(r.getString(9)),
							"command_id", r.getString(10))));
			// The averages are sums divided by the sample count. For example, a tps_sum of 1197
			// over 60 samples gives 19.95.
			case "metrics" -> query(c,
					"SELECT minute, samples, tps_sum, tps_min, mspt_sum, mspt_max, ram_used_max_mb, ram_max_mb, players_max "
					+ "FROM metric_minutes WHERE minute >= ? AND minute < ? ORDER BY minute", args(plan), r ->
					out.each(row("minute", iso(r, 1), "tps_avg", round2(r.getDouble(3) / r.getLong(2)),
							"tps_min", r.getDouble(4), "mspt_avg", round2(r.getDouble(5) / r.getLong(2)),
							"mspt_max", r.getDouble(6), "ram_used_max_mb", r.getLong(7),
							"ram_max_mb", r.getLong(8), "players_max", r.getLong(9))));
			case "lag_spikes" -> query(c,
					"SELECT detected_at, data FROM lag_spikes WHERE detected_at >= ? AND detected_at < ? ORDER BY id", args(plan), r -> {
						// Spike fields are read from the stored JSON document. A missing field
						// becomes null through value.
						var data = JsonParser.parseString(r.getString(2)).getAsJsonObject();
						var spike = row("detected_at", iso(r, 1));
						for (String k : List.of("duration_ms", "peak_mspt", "avg_mspt", "players",
								"gc_ms", "worlds", "details", "profile")) spike.put(k, value(data.get(k)));
						out.each(spike);
					});
			// Sessions use an inner join, so a session with no players row is left out.
			// Punishments use a left join and give a null name instead.
			case "sessions" -> query(c,
					"SELECT s.mc_uuid, p.name, s.joined_at, s.left_at, s.ip FROM player_sessions s "
					+ "JOIN players p ON p.mc_uuid = s.mc_uuid WHERE s.joined_at >= ? AND s.joined_at < ?"
					+ (player != null ? " AND s.mc_uuid = ?" : "") + " ORDER BY s.joined_at",
					args(plan, player), r -> out.each(row("player_uuid", r.getString(1),
							"player_name", r.getString(2), "server", server, "joined_at", iso(r, 3),
							"left_at", iso(r, 4), "ip", r.getString(5))));
			case "punishments" -> query(c,
					"SELECT p.created_at, p.kind, p.mc_uuid, pl.name, p.reason, p.actor_id, p.actor_name, "
					+ "p.provider, p.expires_at, p.revoked_at FROM punishments p "
					+ "LEFT JOIN players pl ON pl.mc_uuid = p.mc_uuid WHERE p.created_at >= ? AND p.created_at < ?"
					+ (player != null ? " AND p.mc_uuid = ?" : "") + (plan.staff() != null ? " AND p.actor_id = ?" : "")
					+ " ORDER BY p.created_at", args(plan, player, plan.staff()), r -> out.each(row(
							"created_at", iso(r, 1), "kind", r.getString(2), "player_uuid", r.getString(3),
							"player_name", r.getString(4), "reason", r.getString(5), "actor_id", r.getString(6),
							"actor_name", r.getString(7), "provider", r.getString(8),
							"expires_at", iso(r, 9), "revoked_at", iso(r, 10))));
			case "chat" -> query(c,
					"SELECT sent_at, mc_uuid, name, text, cancelled, recipients FROM chat_messages "
					+ "WHERE sent_at >= ? AND sent_at < ?"
					+ (player != null ? " AND mc_uuid = ?" : "") + " ORDER BY id", args(plan, player), r ->
					out.each(row("sent_at", iso(r, 1), "player_uuid", r.getString(2),
							"player_name", r.getString(3), "server", server, "text", r.getString(4),
							"cancelled", r.getBoolean(5), "recipients", r.getInt(6))));
			// This dataset is computed by StaffRoutes.activity rather than by SQL here, so the
			// staff scope is applied by skipping members in the loop.
			case "staff_activity" -> {
				for (var a : StaffRoutes.activity(c, plan.start(), plan.end())) {
					if (plan.staff() != null && !a.member.id().equals(plan.staff())) continue;
					var row = row("user_id", a.member.id(), "name", a.member.name(), "role", a.member.role().wire());
					a.counts.forEach((k, n) -> row.put(k + "s", n));
					row.put("risky_commands", a.risky);
					row.put("play_seconds", a.playSeconds);
					row.put("last_active_at", a.lastActiveAt == null ? null : Instant.ofEpochMilli(a.lastActiveAt).toString());
					out.each(row);
				}
			}
			// Plan accepts only catalogue keys, so this branch is reached only if the catalogue
			// and this switch disagree.
			default -> throw new IllegalArgumentException(dataset);
		}
	}

	@FunctionalInterface
	private interface Rows { void each(Map<String, Object> row) throws IOException; }

	@FunctionalInterface
	private interface RowReader { void read(ResultSet rs) throws SQLException, IOException; }

	private static void query(Connection c, String sql, List<Object> args, RowReader reader) throws SQLException, IOException {
		try (var s = c.prepareStatement(sql)) {
			// JDBC parameters are 1-based, so args index 0 binds placeholder 1.
			for (int i = 0; i < args.size(); i++) s.setObject(i + 1, args.get(i));
			try (var r = s.executeQuery()) {
				while (r.next()) reader.read(r);
			}
		}
	}

	/** The period bounds plus whichever scope parameters are present. */
	private static List<Object> args(Plan plan, String... narrowing) {
		var args = new ArrayList<Object>(List.of(plan.start(), plan.end()));
		// Null filters are skipped, so the number of bound values matches the conditional SQL
		// fragments that were appended.
		for (String v : narrowing) if (v != null) args.add(v);
		return args;
	}

	private static Map<String, Object> row(Object... pairs) {
		var row = new HashMap<String, Object>();
		// Pairs alternate name and value. An odd count would throw on the missing value.
		for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
		return row;
	}

	private static String iso(ResultSet r, int column) throws SQLException {
		long v = r.getLong(column);
		// wasNull separates SQL NULL from epoch 0, which getLong would also return as 0.
		return r.wasNull() ? null : Instant.ofEpochMilli(v).toString();
	}

	/**
	 * Rounds to two decimals, for example 19.8367 becomes 1984 hundredths, which is 19.84.
	 */
	private static double round2(double v) { return Math.round(v * 100) / 100.0; }

	/** A stored JSON scalar as a typed value, not a quoted string, in both formats. */
	private static Object value(JsonElement e) {
		if (e == null || e.isJsonNull()) return null;
		// Numbers and booleans come back typed, so JSONL writes them unquoted. Objects and arrays
		// are returned as JSON elements.
		if (e instanceof JsonPrimitive p) return p.isNumber() ? p.getAsNumber() : p.isBoolean() ? p.getAsBoolean() : p.getAsString();
		return e;
	}

	private static Column column(String dataset, String name) {
		// Throws NoSuchElementException for a name missing from the catalogue. Plan only ever
		// passes catalogue names.
		return DATASETS.get(dataset).columns().stream()
				.filter(col -> col.name().equals(name)).findFirst().orElseThrow();
	}

	/// --- parameter parsing --------------------------------------------------------

	/** Epoch-ms of an ISO-8601 date-time with offset. */
	private static long time(JsonElement v) {
		// The text must include an offset. A local date-time without one, or a value that
		// overflows epoch milliseconds, gives 422.
		try { return OffsetDateTime.parse(string(v)).toInstant().toEpochMilli(); }
		catch (DateTimeException | ArithmeticException e) { throw new HttpError(422, "invalid_request"); }
	}

	private static UUID uuid(JsonElement v) {
		try { return UUID.fromString(string(v)); }
		catch (IllegalArgumentException e) { throw new HttpError(422, "invalid_request"); }
	}

	/** A staff id: a panel user id or {@code console}. */
	private static String staffId(JsonElement v) {
		String s = string(v);
		// The UUID round trip normalizes case and form, so the same id typed in uppercase produces
		// the same filter value.
		return s.equals("console") ? s : uuid(v).toString(); // canonical lowercase form
	}

	private static String string(JsonElement v) {
		// Numbers, booleans, null, objects and arrays are all rejected with 422. Only JSON strings
		// are accepted.
		if (v instanceof JsonPrimitive p && p.isString()) return p.getAsString();
		throw new HttpError(422, "invalid_request");
	}
}
