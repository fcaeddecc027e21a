package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.elvato.helmsman.command.Command;
import io.github.elvato.helmsman.command.ProviderCommands;
import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.store.Store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

/**
 * Applying punishments without a hub.
 *
 * <p>The plugin keeps its own mute and warning ledger. Punishments for another
 * provider are recorded there too and handed to that provider's plugin; a
 * hand-off that fails is undone and audited. Warnings for a player who is not
 * online are delivered when they next join.
 */
public final class LocalPunishments {

    /** A year, in minutes. */
    static final int MAX_MUTE_MINUTES = 525_600;

    /** Returned by the write when an unmute found no live mute to revoke. */
    private static final long NOT_MUTED = -1;

    /** Who is acting: an id, a display name and, when known, an address. */
    record Actor(String id, String name, String ip) {}

    /** The provider recorded against mutes the plugin writes itself. */
    static final String HELMSMAN = "helmsman";

    private final ReentrantLock resending = new ReentrantLock();

    private final Store store;
    private final LocalHub hub;
    private final LocalSettings settings;
    private final CommandRunner commands;
    private final LongSupplier clock;

    public LocalPunishments(Store store, LocalHub hub, LocalSettings settings, CommandRunner commands) {
        this(store, hub, settings, commands, System::currentTimeMillis);
    }

    LocalPunishments(Store store, LocalHub hub, LocalSettings settings, CommandRunner commands,
            LongSupplier clock) {
        this.store = store;
        this.hub = hub;
        this.settings = settings;
        this.commands = commands;
        this.clock = clock;
    }

    /** Starts serving punishment requests and delivering warnings when someone joins. */
    public void listen() {
        hub.observe("player.join", data -> deliverWarnings(UUID.fromString(data.get("uuid").getAsString())));
        hub.observe("punish.request", this::onRequest);
    }

    /**
     * Applies one punishment and, unless the plugin's own ledger is the provider,
     * hands it over to the provider's plugin. The ledger row and the audit entry
     * are written before the hand-off.
     *
     * @param rawReason    as typed; it is cleaned before storing
     * @param targetName   the player's name, or {@code null} if it is not known
     * @param inGame       the request came from in game
     * @return a translation key, or {@code null} on success
     */
    String apply(String action, UUID target, String targetName, String rawReason, Integer minutes,
            Actor actor, boolean inGame) {
        // The checks below run on the cleaned reason, so a warning whose reason cleans down to
        // nothing is refused.
        String reason = ProviderCommands.clean(rawReason);
        String provider = providerFor(action, target);

        // Another provider's plugin must be present and the player's name known, since the
        // hand-off carries the name. These checks run before any write, so a refusal leaves the
        // ledger untouched.
        if (!HELMSMAN.equals(provider)) {
            if (!hub.plugins().contains(ProviderCommands.PLUGINS.get(provider)))
                return "provider_missing";
            if (targetName == null)
                return "name_unknown";
        }
        if ("warn".equals(action) && reason.isEmpty())
            return "reason_required";

        // The ledger row and the hand-off carry this shown name, while the audit entry keeps the
        // real actor name.
        String shown = settings.staffName(actor.name());

        var params = new JsonObject();
        if (targetName != null)
            params.addProperty("target_name", targetName);
        if (!reason.isEmpty())
            params.addProperty("reason", reason);
        if (minutes != null)
            params.addProperty("duration_minutes", minutes);
        if (!HELMSMAN.equals(provider))
            params.addProperty("provider", provider);
        if (inGame)
            params.addProperty("in_game", true);
        var entry = new AuditLog.Entry(actor.id(), actor.name(), actor.ip(), "punish." + action,
                target.toString(), params, null);
        // One timestamp serves the revoke, the insert and the hand-off. The undo in refused finds
        // the mutes a mute or unmute lifted by matching revoked_at to this exact value.
        long now = clock.getAsLong();

        // Yields the new row id for a mute or warning, null for a successful unmute, and NOT_MUTED
        // when an unmute had nothing to lift.
        Long made = store.write(c -> {
            Long rowId = null;
            switch (action) {
                case "mute" -> {
                    // Every live mute on the player is revoked first, whatever its provider, so
                    // the new one replaces rather than stacks.
                    revokeMutes(c, target, now, actor.id());
                    rowId = insert(c, target, "mute", provider, reason, actor.id(), shown, now,
                            minutes == null ? null : now + TimeUnit.MINUTES.toMillis(minutes));
                }
                case "warn" -> rowId = insert(c, target, "warn", provider, reason, actor.id(), shown, now, null);
                case "unmute" -> {
                    // Returns before the audit insert, so an unmute with nothing to lift leaves no
                    // audit row.
                    if (revokeMutes(c, target, now, actor.id()) == 0)
                        return NOT_MUTED;
                }
                default -> throw new IllegalArgumentException(action);
            }
            AuditLog.insert(c, now, entry, "succeeded");
            return rowId;
        }).join();

        if (made != null && made == NOT_MUTED)
            return "not_muted";

        hub.audited(entry, "succeeded");

        // The hand-off is asynchronous: apply reports success before the provider answers, and a
        // later refusal is undone in refused.
        if (!HELMSMAN.equals(provider))
            handOver(action, target, targetName, reason, minutes, shown, provider, made, now);

        // A warning changes no mute; one of the plugin's own reaches an online player at once.
        if (!"warn".equals(action))
            resendMutes();
        else if (HELMSMAN.equals(provider) && hub.playerName(target) != null)
            deliverWarnings(target);
        return null;
    }

    /**
     * The provider a punishment is applied through: an unmute goes through the
     * provider of the live mute it lifts, everything else through the configured one.
     */
    private String providerFor(String action, UUID target) {
        if ("unmute".equals(action)) {
            // With no live mute, the configured mute provider is used, and the checks in apply run
            // against it.
            var live = read(c -> liveMuteProvider(c, target, clock.getAsLong()));
            if (live != null)
                return live;
        }
        // Settings key providers by job: "warn" for warnings, "mute" for both mute and unmute.
        return settings.provider("warn".equals(action) ? "warn" : "mute");
    }

    /** Hands the punishment to the plugin asked to enforce it. */
    private void handOver(String action, UUID target, String name, String reason, Integer minutes,
            String shown, String provider, Long made, long at) {
        // Each hand-off gets a fresh id, and minutes are passed only for a mute.
        var cmd = new Command(
                UUID.randomUUID().toString(), action, target, reason,
                "mute".equals(action) ? minutes : null, shown, provider, name);
        // The future yields an error key, or null when the provider accepted. Exceptional
        // completion is recorded as "internal_error".
        commands.run(cmd).whenComplete((error, failure) -> {
            if (failure != null)
                refused(action, target, name, provider, made, at, "internal_error");
            else if (error != null)
                refused(action, target, name, provider, made, at, error);
        });
    }

    /**
     * Records a hand-off that came to nothing: the ledger change is undone, a
     * failed audit entry is written and the mutes are resent.
     */
    private void refused(String action, UUID target, String name, String provider, Long made, long at,
            String error) {
        var params = new JsonObject();
        params.addProperty("target_name", name);
        params.addProperty("provider", provider);
        params.addProperty("error", error);

        // No actor is named; the refusal comes from the provider, not from a person.
        var entry = new AuditLog.Entry(null, null, null, "punish." + action, target.toString(), params, null);
        long now = clock.getAsLong();
        store.write(c -> {
            // Only a mute or warning inserted a row. The IS NULL guard keeps an earlier revoke
            // time in place.
            if (made != null) {
                try (var s = c.prepareStatement(
                        "UPDATE punishments SET revoked_at = ? WHERE id = ? AND revoked_at IS NULL")) {
                    s.setLong(1, now);
                    s.setLong(2, made);
                    s.executeUpdate();
                }
            }
            // The mutes the mute or unmute revoked are back in force.
            if (!"warn".equals(action)) {
                // Matches the exact revoke time the mute or unmute wrote, so only the mutes it lifted
                // return to force, never the row the refused mute added.
                try (var s = c.prepareStatement("UPDATE punishments SET revoked_at = NULL, revoked_by = NULL"
                        + " WHERE mc_uuid = ? AND kind = 'mute' AND revoked_at = ? AND id IS NOT ?")) {
                    s.setString(1, target.toString());
                    s.setLong(2, at);
                    s.setObject(3, made);
                    s.executeUpdate();
                }
            }
            AuditLog.insert(c, now, entry, "failed");
            return null;
        }).thenRun(() -> {
            hub.audited(entry, "failed");
            // A mute put back in force is enforced again only once the list is resent.
            if (!"warn".equals(action))
                resendMutes();
        });
    }

    /**
     * Sends the full set of the plugin's own live mutes. Holds the lock across
     * reading and sending: two in flight could otherwise be ordered the other way,
     * and the older set would win.
     */
    public void resendMutes() {
        resending.lock();
        try {
            long now = clock.getAsLong();
            List<Messages.Punishment> live = read(c -> liveMutes(c, now));
            // Sent while the lock is held, so the send order matches the read order.
            hub.deliver("mutes.list", Messages.mutes(live));
        } finally {
            resending.unlock();
        }
    }

    /** Sends a player their undelivered warnings and marks them delivered. */
    void deliverWarnings(UUID player) {
        var ids = new ArrayList<Long>();
        // The query fills ids as a side effect, in the same order as the warnings.
        List<Messages.Warning> pending = read(c -> undelivered(c, player, ids));
        if (pending.isEmpty())
            return;

        // Sent before being marked delivered, so a failed mark means they are sent again on the
        // next join rather than lost.
        pending.forEach(w -> hub.deliver("warn.notify", Messages.warning(w)));

        long now = clock.getAsLong();
        store.write(c -> {
            try (var s = c.prepareStatement("UPDATE punishments SET delivered_at = ? WHERE id = ?")) {
                for (long id : ids) {
                    s.setLong(1, now);
                    s.setLong(2, id);
                    s.addBatch();
                }
                s.executeBatch();
            }
            return null;
        });
    }

    private void onRequest(JsonObject data) {
        var r = Messages.punishRequest(data);
        // A request with no staff member is the console's. A staffer who is not online is named by
        // their UUID.
        var actor = r.staff() == null
                ? new Actor("console", "Console", null)
                : new Actor(r.staff().toString(),
                        Objects.requireNonNullElse(hub.playerName(r.staff()), r.staff().toString()), null);
        // Minutes are passed on only for a mute; any other action ignores them.
        String error = apply(r.action(), r.target(), r.targetName(), r.reason().strip(),
                "mute".equals(r.action()) ? r.minutes() : null, actor, true);
        hub.deliver("punish.result", Messages.punishResult(new Messages.PunishResult(r.requestId(), error == null, error)));
    }

    private static int revokeMutes(Connection c, UUID target, long now, String by) throws SQLException {
        // Only live mutes are touched, so an expired mute keeps revoked_at NULL. Zero rows means
        // there was nothing to lift.
        try (var s = c.prepareStatement("""
                UPDATE punishments SET revoked_at = ?, revoked_by = ?
                WHERE mc_uuid = ? AND kind = 'mute' AND revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?)""")) {
            s.setLong(1, now);
            s.setString(2, by);
            s.setString(3, target.toString());
            s.setLong(4, now);
            return s.executeUpdate();
        }
    }

    private static long insert(Connection c, UUID target, String kind, String provider, String reason,
            String actorId, String actorName, long now, Long expires) throws SQLException {
        try (var s = c.prepareStatement("""
                INSERT INTO punishments (mc_uuid, kind, provider, reason, actor_id, actor_name, created_at, expires_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)""")) {
            s.setString(1, target.toString());
            s.setString(2, kind);
            s.setString(3, provider);
            s.setString(4, reason);
            s.setString(5, actorId);
            s.setString(6, actorName);
            s.setLong(7, now);
            if (expires == null)
                s.setNull(8, Types.INTEGER);
            else
                s.setLong(8, expires);
            s.executeUpdate();
        }
        // This is SQLite's last-inserted id for this connection, so it must run on the same
        // connection right after the insert.
        try (var s = c.createStatement();
                var r = s.executeQuery("SELECT last_insert_rowid()")) {
            r.next();
            return r.getLong(1);
        }
    }

    /** The provider of a player's live mute, or {@code null} when none is live. */
    private static String liveMuteProvider(Connection c, UUID target, long now) throws SQLException {
        // If several mutes are live, the newest row wins.
        try (var q = c.prepareStatement("""
                SELECT provider FROM punishments
                WHERE mc_uuid = ? AND kind = 'mute' AND revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?)
                ORDER BY id DESC LIMIT 1""")) {
            q.setString(1, target.toString());
            q.setLong(2, now);
            try (var r = q.executeQuery()) {
                return r.next() ? r.getString(1) : null;
            }
        }
    }

    /** The live mutes the plugin enforces itself. */
    private static List<Messages.Punishment> liveMutes(Connection c, long now) throws SQLException {
        var list = new ArrayList<Messages.Punishment>();
        try (var s = c.prepareStatement("""
                SELECT mc_uuid, reason, actor_name, expires_at FROM punishments
                WHERE kind = 'mute' AND revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?) AND provider = 'helmsman'""")) {
            s.setLong(1, now);
            try (var r = s.executeQuery()) {
                while (r.next()) {
                    long expires = r.getLong(4);
                    // The time left in milliseconds, where null means permanent. For example,
                    // expires_at of now + 90_000 gives 90_000.
                    Long left = r.wasNull() ? null : expires - now;
                    list.add(new Messages.Punishment(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3), left));
                }
            }
        }
        return list;
    }

    /** The live mute on a player, in the shape the dashboard shows, or {@code null} when there is none. */
    static JsonObject liveMute(Connection c, UUID player, long now) throws SQLException {
        try (var s = c.prepareStatement("""
                SELECT reason, actor_name, created_at, expires_at FROM punishments
                WHERE mc_uuid = ? AND kind = 'mute' AND revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?)
                ORDER BY id DESC LIMIT 1""")) {
            s.setString(1, player.toString());
            s.setLong(2, now);
            try (var r = s.executeQuery()) {
                if (!r.next())
                    return null;
                var mute = new JsonObject();
                mute.addProperty("reason", r.getString(1));
                mute.addProperty("actor", r.getString(2));
                mute.addProperty("created_at", Instant.ofEpochMilli(r.getLong(3)).toString());
                long expires = r.getLong(4);
                // A permanent mute gets a JSON null here.
                mute.addProperty("expires_at", r.wasNull() ? null : Instant.ofEpochMilli(expires).toString());
                return mute;
            }
        }
    }

    /** The warnings against a player, newest first, for the dashboard panel; an undone one is left out. */
    static JsonArray warnings(Connection c, UUID player) throws SQLException {
        JsonArray list = new JsonArray();
        try (PreparedStatement s = c.prepareStatement("""
                SELECT reason, actor_name, created_at, delivered_at FROM punishments
                WHERE mc_uuid = ? AND kind = 'warn' AND revoked_at IS NULL ORDER BY created_at DESC""")) {
            s.setString(1, player.toString());
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    JsonObject w = new JsonObject();
                    w.addProperty("reason", r.getString(1));
                    w.addProperty("actor", r.getString(2));
                    w.addProperty("created_at", Instant.ofEpochMilli(r.getLong(3)).toString());
                    // A warning counts as delivered exactly when delivered_at is set.
                    w.addProperty("delivered", r.getObject(4) != null);
                    list.add(w);
                }
            }
        }
        return list;
    }

    private static List<Messages.Warning> undelivered(Connection c, UUID player, List<Long> ids)
            throws SQLException {
        var list = new ArrayList<Messages.Warning>();
        try (var s = c.prepareStatement("""
                SELECT id, reason, actor_name FROM punishments
                WHERE mc_uuid = ? AND kind = 'warn' AND provider = 'helmsman' AND delivered_at IS NULL
                ORDER BY created_at""")) {
            s.setString(1, player.toString());
            try (var r = s.executeQuery()) {
                while (r.next()) {
                    ids.add(r.getLong(1));
                    list.add(new Messages.Warning(player, r.getString(2), r.getString(3)));
                }
            }
        }
        return list;
    }

    /**
     * Wraps SQLException so reads can be used inside lambdas and by callers that do not declare
     * it.
     */
    private <T> T read(Store.Work<T> work) {
        try {
            return store.read(work);
        } catch (SQLException e) {
            throw new IllegalStateException("punishments could not be read", e);
        }
    }
}
