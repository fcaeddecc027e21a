package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.auth.Sessions;
import io.github.elvato.helmsman.command.Command;
import io.github.elvato.helmsman.command.ProviderCommands;
import io.github.elvato.helmsman.net.Protocol;
import io.github.elvato.helmsman.store.Store;
import io.github.elvato.helmsman.web.EventStream;
import io.github.elvato.helmsman.web.HttpError;
import io.github.elvato.helmsman.web.Request;
import io.github.elvato.helmsman.web.Router;
import io.github.elvato.helmsman.web.Web;
import io.github.elvato.helmsman.web.WebFeature;

import java.io.IOException;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Data routes for the Overview page: the single, always-online local
 * server, recent metrics, lag spikes and the audit log, plus moderation
 * commands issued from the panel. Reads are gated {@code viewer}; the
 * command route is gated {@code moderator} and re-checks per action:
 * {@code kick} is allowed to a moderator, everything else needs an admin
 * and is refused with 403.
 *
 * <p>Every server-scoped route answers 404 for any server id other than
 * this server's own.
 */
public final class OverviewRoutes implements WebFeature {

    // A year, in minutes.
    static final int MAX_BAN_MINUTES = 525600;

    // Moderators may use "kick"; everything else is admin-only.
    private static final Set<String> ACTIONS = Set.of("kick", "ban", "unban");

    private final LocalHub hub;
    private final Store store;
    private final LocalSettings settings;
    private final CommandRunner commands;
    private final Function<UUID, String> names;
    private final String serverId;

    private EventStream events;

    public OverviewRoutes(LocalHub hub, Store store, LocalSettings settings,
            CommandRunner commands,
            Function<UUID, String> names, UUID serverId) {
        this.hub = hub;
        this.store = store;
        this.settings = settings;
        this.commands = commands;
        this.names = names;
        // The id is kept as a string so it can be compared directly with the path parameter.
        this.serverId = serverId.toString();
    }

    @Override
    public void register(Router router, Web web) {
        // events is set here and is used by command(), so routes must not run before register.
        this.events = web.events();
        this.hub.attach(this.events);
        router.add("GET", "/api/servers", Role.VIEWER, this::servers);
        router.add("GET", "/api/servers/{server}/metrics", Role.VIEWER, this::metrics);
        router.add("GET", "/api/servers/{server}/lag-spikes", Role.VIEWER, this::lagSpikes);
        router.add("GET", "/api/servers/{server}/audit-logs", Role.VIEWER, this::auditLogs);
        router.add("POST", "/api/servers/{server}/commands", Role.MODERATOR, this::command);
    }

    private void servers(Request req) throws IOException {
        ServerInfo info = this.hub.info();
        JsonObject s = new JsonObject();
        s.addProperty("id", this.serverId);
        s.addProperty("name", info.name());
        s.addProperty("role", req.session().role().wire());
        s.addProperty("online", true);
        s.addProperty("mc_version", info.mcVersion());
        s.addProperty("plugin_version", info.pluginVersion());
        // Local is always online.
        s.addProperty("last_seen_at", Instant.ofEpochMilli(this.hub.now()).toString());
        JsonArray list = new JsonArray();
        list.add(s);
        req.json(200, list);
    }

    private void metrics(Request req) throws Exception {
        checkServer(req);
        // hours is limited by the retention period; bucket must be one of
        // MetricMinutes.BUCKETS.
        long hours = number(req, "hours", 24, 1, this.hub.keepDays() * 24L);
        // The cast cannot overflow because the value is already bounded to 1..60.
        int bucket = (int) number(req, "bucket", 1, 1, 60);
        if (!MetricMinutes.BUCKETS.contains(bucket)) {
            throw new HttpError(422, "invalid_query");
        }
        long since = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours);
        req.json(200, this.store.read(c -> MetricMinutes.history(c, since, bucket)));
    }

    private void lagSpikes(Request req) throws Exception {
        checkServer(req);
        int limit = (int) number(req, "limit", 50, 1, 200);
        req.json(200, this.store.read(c -> LagSpikes.latest(c, limit)));
    }

    private void auditLogs(Request req) throws Exception {
        checkServer(req);
        // The fallback is never used here, because the parameter is only parsed when present, and
        // then it must be at least 1.
        Long before = req.query("before") == null
                ? null
                : number(req, "before", 0, 1, Long.MAX_VALUE);
        int limit = (int) number(req, "limit", 50, 1, 100);
        String category = req.query("category");
        // "risky" is accepted as a category besides the keys of AuditLog.CATEGORIES.
        if (category != null && !category.equals("risky")
                && !AuditLog.CATEGORIES.containsKey(category)) {
            throw new HttpError(422, "invalid_query");
        }
        // "console" passes through as an actor filter; anything else must
        // be a uuid.
        String actor = req.query("actor");
        if (actor != null && !actor.equals("console")) {
            try {
                // This normalises the actor to the canonical lower-case form, so an upper-case
                // uuid in the query matches stored ids.
                actor = UUID.fromString(actor).toString();
            } catch (IllegalArgumentException e) {
                throw new HttpError(422, "invalid_query");
            }
        }
        // Client IPs appear in the page only for admins.
        boolean showIp = req.session().role().atLeast(Role.ADMIN);
        // The lambda needs an effectively final copy because actor may be reassigned above.
        String by = actor;
        req.json(200, this.store.read(
                c -> AuditLog.page(c, before, limit, showIp, category, by)));
    }

    private void command(Request req) throws Exception {
        checkServer(req);
        Sessions.Session s = req.session();
        // The id is generated before parsing, and the issued row, the result row, the event and
        // the response all share it.
        String commandId = UUID.randomUUID().toString();
        Command cmd = command(req.json(), commandId,
                this.settings.staffName(s.playerName()));
        // The body is parsed before the role check, so a moderator sending a malformed body gets
        // 422, not 403.
        if (!"kick".equals(cmd.action()) && !s.role().atLeast(Role.ADMIN)) {
            throw new HttpError(403, "forbidden");
        }

        // Provider-dependent commands resolve and validate before the issued
        // entry, so the log never records a command that cannot be carried
        // out.
        JsonObject params = new JsonObject();
        params.addProperty("reason", cmd.reason());
        if (cmd.durationMinutes() != null) {
            params.addProperty("duration_minutes", cmd.durationMinutes());
        }
        String name = this.names.apply(cmd.target());
        if (name != null) {
            params.addProperty("target_name", name);
        }
        String provider = this.settings.provider("ban");
        // Only bans and unbans go through a ban provider. The command is rebuilt with the provider
        // and the resolved name, because a provider needs the player's name rather than the uuid.
        if (!"kick".equals(cmd.action()) && !"helmsman".equals(provider)) {
            if (!this.hub.plugins().contains(ProviderCommands.PLUGINS.get(provider))) {
                throw new HttpError(409, "provider_missing");
            }
            if (name == null) {
                throw new HttpError(409, "name_unknown");
            }
            cmd = new Command(cmd.id(), cmd.action(), cmd.target(), cmd.reason(),
                    cmd.durationMinutes(), cmd.actor(), provider, name);
            params.addProperty("provider", provider);
        }

        // Audit first, then execute, then audit the result; both rows share
        // the command id.
        String actorId = s.playerUuid() == null ? "console" : s.playerUuid();
        AuditLog.Entry issued = new AuditLog.Entry(actorId, s.playerName(),
                req.clientIp(), "command." + cmd.action(),
                cmd.target().toString(), params, commandId);
        // record() joins the store write, so the issued row is stored before the command runs.
        record(issued, "issued");
        // A null error means the command succeeded.
        String error = this.commands.run(cmd).get();
        String outcome = error == null ? "succeeded" : "failed";
        // The error goes on a copy, so params itself never gets it.
        JsonObject resultParams = params.deepCopy();
        if (error != null) {
            resultParams.addProperty("error", error);
        }
        record(issued.withParams(resultParams), outcome);

        JsonObject result = new JsonObject();
        result.addProperty("command_id", commandId);
        result.addProperty("action", cmd.action());
        result.addProperty("target", cmd.target().toString());
        result.addProperty("outcome", outcome);
        // Gson stores a null error as JSON null, so clients always see the key.
        result.addProperty("error", error);
        // Actor and command details for live listeners.
        result.addProperty("actor_user_id", actorId);
        result.addProperty("actor_name", s.playerName());
        result.addProperty("reason", cmd.reason());
        result.addProperty("duration_minutes", cmd.durationMinutes());
        // Every viewer gets the result, including the actor's name and the reason.
        this.events.publish(Role.VIEWER, Protocol.envelope("command.result", result));
        this.hub.audited(issued.withParams(resultParams), outcome);

        JsonObject response = new JsonObject();
        response.addProperty("command_id", commandId);
        response.addProperty("outcome", outcome);
        response.addProperty("error", error);
        req.json(200, response);
    }

    private void record(AuditLog.Entry entry, String outcome) {
        long at = System.currentTimeMillis();
        this.store.write(c -> {
            AuditLog.insert(c, at, entry, outcome);
            return null;
        }).join();
    }

    /**
     * Parse a command body into a {@link Command}, or 422. The target is
     * read from {@code target_uuid}; {@code reason} may be omitted or
     * {@code null}, and is then empty.
     */
    static Command command(JsonObject body, String commandId, String actor) {
        try {
            String action = body.get("action").getAsString();
            UUID target = UUID.fromString(body.get("target_uuid").getAsString());
            JsonElement r = body.get("reason");
            String reason = r == null || r.isJsonNull() ? "" : r.getAsString();
            Integer minutes = PunishRoutes.minutes(body.get("duration_minutes"),
                    MAX_BAN_MINUTES);
            if (ACTIONS.contains(action)
                    && reason.codePointCount(0, reason.length()) <= Command.MAX_REASON
                    // Only bans may carry a duration.
                    && (minutes == null || "ban".equals(action))) {
                return new Command(commandId, action, target,
                        ProviderCommands.clean(reason), minutes, actor);
            }
        } catch (RuntimeException ignored) {
        }
        // Any runtime failure in parsing becomes this same 422, including a missing field (a null
        // from get) or a non-string value.
        throw new HttpError(422, "invalid_command");
    }

    static long number(Request req, String name, long fallback, long min, long max) {
        String value = req.query(name);
        if (value == null) {
            return fallback;
        }
        try {
            long n = Long.parseLong(value);
            // Both bounds are inclusive.
            if (n >= min && n <= max) {
                return n;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new HttpError(422, "invalid_query");
    }

    private void checkServer(Request req) {
        checkServer(req, this.serverId);
    }

    // Any server id other than this server's own is a 404.
    static void checkServer(Request req, String serverId) {
        // A missing path parameter is null, so it also answers 404.
        if (!serverId.equals(req.param("server"))) {
            throw new HttpError(404, "not_found");
        }
    }
}
