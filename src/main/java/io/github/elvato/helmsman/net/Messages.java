package io.github.elvato.helmsman.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Payload shapes for the protocol's messages: the server data the plugin sends, and the typed
 * form of the {@code features} block it reads back.
 */
public final class Messages {

	private Messages() {
	}

	/** Server metrics; {@code tps} holds the 1, 5 and 15 minute averages. */
	public static JsonObject metrics(double[] tps, double mspt,
	                                 long ramUsedMb, long ramMaxMb, int players, int maxPlayers, long sampleMs) {
		JsonObject data = new JsonObject();
		// tps needs at least three entries, in the order 1, 5 and 15 minutes.
		data.addProperty("tps_1m", tps[0]);
		data.addProperty("tps_5m", tps[1]);
		data.addProperty("tps_15m", tps[2]);
		data.addProperty("mspt", mspt);
		data.addProperty("ram_used_mb", ramUsedMb);
		data.addProperty("ram_max_mb", ramMaxMb);
		data.addProperty("players", players);
		data.addProperty("max_players", maxPlayers);
		data.addProperty("sample_ms", sampleMs);
		return data;
	}

	/** Per-world counts, embedded in the lag spike snapshot. */
	public record WorldCounts(String name, int entities, int chunks, int tileEntities, int tickable) {
	}

	/** An entity or tile-entity type and its count. */
	public record TypeCount(String type, int count) {
	}

	/** One chunk with its entity count and the entity type most common in it. */
	public record HotChunk(String world, int x, int z, int entities, String topType) {
	}

	/** A loaded plugin's name and version. */
	public record PluginInfo(String name, String version) {
	}

	/**
	 * The extended lag details embedded in a spike: type breakdowns, hot chunks, loaded plugins,
	 * distances and uptime.
	 */
	public record LagDetails(List<TypeCount> entityTypes, List<TypeCount> tileEntityTypes,
	                         List<HotChunk> hotChunks, List<PluginInfo> plugins,
	                         int viewDistance, int simulationDistance,
	                         long uptimeSeconds, boolean counted) {
	}

	/** One sampled method, with its plugin when known, and its sample count. */
	public record MethodTime(String plugin, String method, int samples) {
	}

	/** The sample count per plugin from the profiler. */
	public record PluginTime(String name, int samples) {
	}

	/** A sampling profile embedded in a spike. */
	public record LagProfile(int samples, int ticks, int intervalMs, int serverSamples,
	                         List<PluginTime> plugins, List<MethodTime> methods) {
	}

	/**
	 * A lag spike snapshot. {@code details} and {@code profile} are left out when null.
	 */
	public static JsonObject lagSpike(long durationMillis, double peakMspt, double avgMspt, int players,
	                                  long gcMillis, List<WorldCounts> worlds, LagDetails details,
	                                  LagProfile profile) {
		JsonObject data = new JsonObject();
		data.addProperty("duration_ms", durationMillis);
		data.addProperty("peak_mspt", peakMspt);
		data.addProperty("avg_mspt", avgMspt);
		data.addProperty("players", players);
		data.addProperty("gc_ms", gcMillis);
		// worlds is always written, as an empty array when no worlds are given.
		JsonArray list = new JsonArray();
		for (WorldCounts w : worlds) {
			JsonObject o = new JsonObject();
			o.addProperty("name", w.name());
			o.addProperty("entities", w.entities());
			o.addProperty("chunks", w.chunks());
			o.addProperty("tile_entities", w.tileEntities());
			o.addProperty("tickable_tile_entities", w.tickable());
			list.add(o);
		}
		data.add("worlds", list);
		if (details != null) {
			data.add("details", lagDetails(details));
		}
		if (profile != null) {
			data.add("profile", lagProfile(profile));
		}
		return data;
	}

	static JsonObject lagProfile(LagProfile p) {
		JsonObject o = new JsonObject();
		o.addProperty("samples", p.samples());
		o.addProperty("ticks", p.ticks());
		o.addProperty("interval_ms", p.intervalMs());
		o.addProperty("server_samples", p.serverSamples());
		JsonArray plugins = new JsonArray();
		for (PluginTime t : p.plugins()) {
			JsonObject j = new JsonObject();
			j.addProperty("name", t.name());
			j.addProperty("samples", t.samples());
			plugins.add(j);
		}
		o.add("plugins", plugins);
		JsonArray methods = new JsonArray();
		for (MethodTime m : p.methods()) {
			JsonObject j = new JsonObject();
			// Methods with no known plugin leave the key out rather than sending null.
			if (m.plugin() != null) {
				j.addProperty("plugin", m.plugin());
			}
			j.addProperty("method", m.method());
			j.addProperty("samples", m.samples());
			methods.add(j);
		}
		o.add("methods", methods);
		return o;
	}

	static JsonObject lagDetails(LagDetails d) {
		JsonObject o = new JsonObject();
		o.add("entity_types", typeCounts(d.entityTypes()));
		o.add("tile_entity_types", typeCounts(d.tileEntityTypes()));
		JsonArray chunks = new JsonArray();
		for (HotChunk c : d.hotChunks()) {
			JsonObject j = new JsonObject();
			j.addProperty("world", c.world());
			j.addProperty("x", c.x());
			j.addProperty("z", c.z());
			j.addProperty("entities", c.entities());
			j.addProperty("top_type", c.topType());
			chunks.add(j);
		}
		o.add("hot_chunks", chunks);
		o.addProperty("counted", d.counted());
		JsonArray plugins = new JsonArray();
		for (PluginInfo p : d.plugins()) {
			JsonObject j = new JsonObject();
			j.addProperty("name", p.name());
			j.addProperty("version", p.version());
			plugins.add(j);
		}
		o.add("plugins", plugins);
		o.addProperty("view_distance", d.viewDistance());
		o.addProperty("simulation_distance", d.simulationDistance());
		o.addProperty("uptime_s", d.uptimeSeconds());
		return o;
	}

	private static JsonArray typeCounts(List<TypeCount> counts) {
		JsonArray list = new JsonArray();
		for (TypeCount t : counts) {
			JsonObject j = new JsonObject();
			j.addProperty("type", t.type());
			j.addProperty("count", t.count());
			list.add(j);
		}
		return list;
	}

	/**
	 * One online player. {@code skin} and {@code ip} are left out when null, {@code vanished}
	 * when false.
	 */
	public record OnlinePlayer(UUID uuid, String name, String skin, String ip, boolean vanished) {
	}

	public static JsonObject player(OnlinePlayer p) {
		JsonObject o = new JsonObject();
		o.addProperty("uuid", p.uuid().toString());
		o.addProperty("name", p.name());
		if (p.skin() != null) {
			o.addProperty("skin", p.skin());
		}
		if (p.ip() != null) {
			o.addProperty("ip", p.ip());
		}
		// Written only when true, so a missing key means not vanished.
		if (p.vanished()) {
			o.addProperty("vanished", true);
		}
		return o;
	}

	/** Who is online. */
	public static JsonObject playersSnapshot(List<OnlinePlayer> players) {
		JsonArray list = new JsonArray();
		players.forEach(p -> list.add(player(p)));
		JsonObject data = new JsonObject();
		data.add("players", list);
		return data;
	}

	/** A player's vanish state. */
	public static JsonObject playerVanish(UUID uuid, boolean vanished) {
		JsonObject data = new JsonObject();
		data.addProperty("uuid", uuid.toString());
		data.addProperty("vanished", vanished);
		return data;
	}

	/** A player who left. */
	public static JsonObject playerQuit(UUID uuid) {
		JsonObject data = new JsonObject();
		data.addProperty("uuid", uuid.toString());
		return data;
	}

	/** Every loaded plugin with its version. */
	public static JsonObject serverPlugins(List<PluginInfo> plugins) {
		JsonArray list = new JsonArray();
		for (PluginInfo p : plugins) {
			JsonObject j = new JsonObject();
			j.addProperty("name", p.name());
			j.addProperty("version", p.version());
			list.add(j);
		}
		JsonObject data = new JsonObject();
		data.add("plugins", list);
		return data;
	}

	/**
	 * A punishment request. {@code minutes} and {@code staff} are left out when null.
	 */
	public static JsonObject punishRequest(String requestId, String action, UUID target,
	                                       String targetName, Long minutes, String reason, UUID staff) {
		JsonObject data = new JsonObject();
		data.addProperty("request_id", requestId);
		data.addProperty("action", action);
		data.addProperty("target_uuid", target.toString());
		data.addProperty("target_name", targetName);
		data.addProperty("reason", reason);
		// Left out when null, which the reading punishRequest turns back into a null minutes.
		if (minutes != null) {
			data.addProperty("duration_minutes", minutes);
		}
		if (staff != null) {
			data.addProperty("staff_uuid", staff.toString());
		}
		return data;
	}

	/** One chat message, cancelled ones included and flagged. */
	public record ChatLine(UUID uuid, String name, String text, boolean cancelled, int recipients, long at) {
	}

	public static JsonObject chatBatch(List<ChatLine> lines) {
		JsonArray messages = new JsonArray();
		for (ChatLine l : lines) {
			JsonObject j = new JsonObject();
			j.addProperty("uuid", l.uuid().toString());
			j.addProperty("name", l.name());
			j.addProperty("text", l.text());
			j.addProperty("cancelled", l.cancelled());
			j.addProperty("recipients", l.recipients());
			j.addProperty("at", l.at());
			messages.add(j);
		}
		JsonObject data = new JsonObject();
		data.add("messages", messages);
		return data;
	}

	/** One change a command made to a player. */
	public record Effect(String kind, UUID target, String targetName, String detail) {
	}

	/**
	 * A command seen on the server, with its blocked flag. {@code uuid}/{@code name} are null for
	 * console rows, and then {@code is_op} is left out too; {@code effects} lists what the command
	 * did to players.
	 */
	public record ObservedCommand(String source, UUID uuid, String name, boolean op,
	                              String command, boolean blocked, List<Effect> effects) {
	}

	public static JsonObject commandObserved(ObservedCommand o) {
		JsonObject data = new JsonObject();
		data.addProperty("source", o.source());
		if (o.uuid() != null) {
			data.addProperty("uuid", o.uuid().toString());
			data.addProperty("name", o.name());
			// Console rows carry none of these three keys. The reading commandObserved treats a
			// missing is_op as false.
			data.addProperty("is_op", o.op());
		}
		data.addProperty("command", o.command());
		data.addProperty("blocked", o.blocked());
		JsonArray effects = new JsonArray();
		for (Effect e : o.effects()) {
			JsonObject j = new JsonObject();
			j.addProperty("kind", e.kind());
			// Every effect needs a non-null target. A null one throws and no frame is built.
			j.addProperty("target_uuid", e.target().toString());
			j.addProperty("target_name", e.targetName());
			// Left out when null. It is read back with optString, which gives null again.
			if (e.detail() != null) {
				j.addProperty("detail", e.detail());
			}
			effects.add(j);
		}
		data.add("effects", effects);
		return data;
	}

	/**
	 * The {@code features} block as typed. A missing flag counts as on, except
	 * {@code lag_profiler} and {@code chat_log}, which count as off.
	 */
	public record Features(boolean commandLog, boolean lagDetails, boolean lagProfiler, boolean playerRecords,
	                       boolean recordIp, boolean mutes, Set<String> muteCommands, String banProvider,
	                       boolean screens, String serverName, String appeal, boolean chatLog, String language) {

		/** The state before any features block has arrived. */
		public static final Features DEFAULT =
				new Features(true, true, false, true, true, true, Set.of(), "helmsman", true, "", "", false, "en");

		/** Whether mutes are enforced. */
		public boolean enforceMutes() {
			return mutes;
		}

		/** The IP is sent only when both player records and IP recording are on. */
		public boolean sendIp() {
			return playerRecords && recordIp;
		}
	}

	public static Features features(JsonObject data) {
		// Without a screens block, screens counts as on and the server name and appeal are empty.
		JsonObject screens = data.has("screens") ? data.getAsJsonObject("screens") : new JsonObject();
		Set<String> muteCommands = new HashSet<>();
		// Lowercased with Locale.ROOT so the result does not depend on the server locale. Names
		// that differ only in case collapse into one entry.
		if (data.has("mute_commands")) {
			data.getAsJsonArray("mute_commands")
					.forEach(c -> muteCommands.add(c.getAsString().toLowerCase(Locale.ROOT)));
		}
		// lag_profiler and chat_log use has-and-get rather than flag, so a missing key means off.
		// Every other flag defaults to on.
		return new Features(
				flag(data, "command_log"),
				flag(data, "lag_details"),
				data.has("lag_profiler") && data.get("lag_profiler").getAsBoolean(),
				flag(data, "player_records"),
				flag(data, "record_ip"),
				flag(data, "mutes"),
				Set.copyOf(muteCommands),
				provider(data, "ban"),
				flag(screens, "enabled"),
				Objects.requireNonNullElse(Protocol.optString(screens, "server_name"), ""),
				Objects.requireNonNullElse(Protocol.optString(screens, "appeal"), ""),
				data.has("chat_log") && data.get("chat_log").getAsBoolean(),
				Objects.requireNonNullElse(Protocol.optString(data, "language"), "en"));
	}

	/** Which provider runs one job - {@code "helmsman"} when none is named. */
	private static String provider(JsonObject data, String job) {
		// A missing providers block, a missing job, and a null job all give "helmsman".
		if (!data.has("providers")) {
			return "helmsman";
		}
		String p = Protocol.optString(data.getAsJsonObject("providers"), job);
		return p == null ? "helmsman" : p;
	}

	private static boolean flag(JsonObject o, String key) {
		// A missing key counts as on. A present key must hold a boolean.
		return !o.has(key) || o.get(key).getAsBoolean();
	}

	/**
	 * One punishment; {@code remainingMs} is null when the entry carries none.
	 */
	public record Punishment(UUID player, String reason, String actor, Long remainingMs) {
	}

	/** The mutes list as received. */
	public static List<Punishment> mutes(JsonObject data) {
		// The mutes member is required, and a missing one fails the whole parse.
		return punishments(data.getAsJsonArray("mutes"));
	}

	private static List<Punishment> punishments(JsonArray entries) {
		List<Punishment> list = new ArrayList<>();
		for (JsonElement entry : entries) {
			JsonObject m = entry.getAsJsonObject();
			// remaining_ms may be missing or explicit null. Both give null, matching what
			// mutes(List) writes for a null remainingMs.
			var left = m.get("remaining_ms");
			list.add(new Punishment(
					UUID.fromString(m.get("uuid").getAsString()),
					m.get("reason").getAsString(),
					m.get("actor").getAsString(),
					left != null && !left.isJsonNull() ? left.getAsLong() : null));
		}
		return list;
	}

	/** The outcome of an executed punishment request. */
	public record PunishResult(String requestId, boolean ok, String error) {
	}

	public static PunishResult punishResult(JsonObject data) {
		return new PunishResult(
				data.get("request_id").getAsString(),
				data.get("ok").getAsBoolean(),
				Protocol.optString(data, "error"));
	}

	/** A player and their other accounts. */
	public record AltsCheck(UUID player, List<UUID> accounts) {
	}

	/** A player and the alts banned with them. */
	public record AltsBanned(UUID player, List<UUID> banned) {
	}

	public static AltsCheck altsCheck(JsonObject data) {
		List<UUID> accounts = new ArrayList<>();
		// accounts and uuid are both required, and any malformed UUID fails the parse.
		for (JsonElement a : data.getAsJsonArray("accounts")) {
			accounts.add(UUID.fromString(a.getAsString()));
		}
		return new AltsCheck(UUID.fromString(data.get("uuid").getAsString()), accounts);
	}

	public static JsonObject altsBanned(UUID player, List<UUID> banned) {
		JsonArray list = new JsonArray();
		banned.forEach(b -> list.add(b.toString()));
		JsonObject data = new JsonObject();
		data.addProperty("uuid", player.toString());
		data.add("banned", list);
		return data;
	}

	/** A warning to deliver to one player. */
	public record Warning(UUID player, String reason, String actor) {
	}

	public static Warning warning(JsonObject data) {
		return new Warning(
				UUID.fromString(data.get("uuid").getAsString()),
				data.get("reason").getAsString(),
				data.get("actor").getAsString());
	}

	/**
	 * A punishment request as received. {@code minutes} and {@code staff} are null when absent,
	 * {@code reason} is empty when absent.
	 */
	public record PunishRequest(String requestId, String action, UUID target, String targetName,
	                            String reason, Integer minutes, UUID staff) {
	}

	public static PunishRequest punishRequest(JsonObject data) {
		// A missing or null duration_minutes gives null minutes.
		var minutes = data.get("duration_minutes");
		String staff = Protocol.optString(data, "staff_uuid");
		return new PunishRequest(
				data.get("request_id").getAsString(),
				data.get("action").getAsString(),
				UUID.fromString(data.get("target_uuid").getAsString()),
				data.get("target_name").getAsString(),
				Objects.requireNonNullElse(Protocol.optString(data, "reason"), ""),
				minutes != null && !minutes.isJsonNull() ? minutes.getAsInt() : null,
				staff == null ? null : UUID.fromString(staff));
	}

	public static JsonObject punishResult(PunishResult result) {
		JsonObject data = new JsonObject();
		data.addProperty("request_id", result.requestId());
		data.addProperty("ok", result.ok());
		// A null error is written as JSON null. optString on the reading side turns that back into
		// null.
		data.addProperty("error", result.error());
		return data;
	}

	/** The mutes list to send. */
	public static JsonObject mutes(List<Punishment> mutes) {
		JsonArray list = new JsonArray();
		for (Punishment m : mutes) {
			JsonObject entry = new JsonObject();
			entry.addProperty("uuid", m.player().toString());
			entry.addProperty("reason", m.reason());
			entry.addProperty("actor", m.actor());
			// A null remainingMs is written as JSON null, which the reading side accepts.
			entry.addProperty("remaining_ms", m.remainingMs());
			list.add(entry);
		}
		JsonObject data = new JsonObject();
		data.add("mutes", list);
		return data;
	}

	public static JsonObject warning(Warning w) {
		JsonObject data = new JsonObject();
		data.addProperty("uuid", w.player().toString());
		data.addProperty("reason", w.reason());
		data.addProperty("actor", w.actor());
		return data;
	}

	public static ObservedCommand commandObserved(JsonObject data) {
		List<Effect> effects = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("effects")) {
			JsonObject j = e.getAsJsonObject();
			effects.add(new Effect(
					j.get("kind").getAsString(),
					UUID.fromString(j.get("target_uuid").getAsString()),
					j.get("target_name").getAsString(),
					Protocol.optString(j, "detail")));
		}
		// No uuid marks a console row, and the uuid is then left null.
		String uuid = Protocol.optString(data, "uuid");
		return new ObservedCommand(
				data.get("source").getAsString(),
				uuid == null ? null : UUID.fromString(uuid),
				Protocol.optString(data, "name"),
				data.has("is_op") && data.get("is_op").getAsBoolean(),
				data.get("command").getAsString(),
				data.get("blocked").getAsBoolean(),
				effects);
	}

	public static List<ChatLine> chatBatch(JsonObject data) {
		List<ChatLine> lines = new ArrayList<>();
		for (JsonElement e : data.getAsJsonArray("messages")) {
			JsonObject m = e.getAsJsonObject();
			// All six members are required in every message. A missing one fails the whole batch.
			lines.add(new ChatLine(
					UUID.fromString(m.get("uuid").getAsString()),
					m.get("name").getAsString(),
					m.get("text").getAsString(),
					m.get("cancelled").getAsBoolean(),
					m.get("recipients").getAsInt(),
					m.get("at").getAsLong()));
		}
		return lines;
	}

	public static JsonObject altsCheck(AltsCheck check) {
		JsonArray list = new JsonArray();
		check.accounts().forEach(a -> list.add(a.toString()));
		JsonObject data = new JsonObject();
		data.addProperty("uuid", check.player().toString());
		data.add("accounts", list);
		return data;
	}

	public static AltsBanned altsBanned(JsonObject data) {
		List<UUID> banned = new ArrayList<>();
		for (JsonElement b : data.getAsJsonArray("banned")) {
			banned.add(UUID.fromString(b.getAsString()));
		}
		return new AltsBanned(UUID.fromString(data.get("uuid").getAsString()), banned);
	}
}
