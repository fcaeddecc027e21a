package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.net.FailureLog;
import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.net.Protocol;
import io.github.elvato.helmsman.net.Sender;
import io.github.elvato.helmsman.store.Store;
import io.github.elvato.helmsman.web.EventStream;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Panel state for a standalone server.
 *
 * <p>The plugin's messages are handed to a single worker thread, and everything downstream
 * (sampling, player state, audit rows, persisted history) runs there, so the state it owns needs
 * no locks.</p>
 *
 * <p>Handlers registered with {@link #on} are the exception: registration and
 * {@link #deliver} run on the caller's thread.</p>
 */
public final class LocalHub implements Sender, AutoCloseable {

    /** Vanished players are only visible to moderators and above. */
    static final Role SEES_VANISHED = Role.MODERATOR;

    /**
     * Messages from the plugin with any other type are dropped in send before reaching the worker.
     * A new plugin message type has to be listed here before its observers see it.
     */
    private static final Set<String> HANDLED = Set.of(
            "metrics", "players.snapshot", "player.join", "player.quit",
            "player.vanish", "lag.spike", "server.plugins", "punish.request", "alts.banned",
            "chat.batch", "command.observed");

    /**
     * These internal types are never in HANDLED. They reach observers only through handle or post
     * inside the hub.
     */
    static final String STOP = "hub.stop";
    static final String HOUR = "hub.hour";
    static final String AUDIT = "hub.audit";

    private final Store store;
    private final ServerInfo info;

    private final int keepDays;
    private final LongSupplier clock;
    private final FailureLog failures;
    private final ExecutorService thread =
            Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("Helmsman hub").factory());

    /** Volatile because it is attached after construction and swapped on close. */
    private volatile Publisher out = json -> {};

    /** Handlers registered with {@link #on}, at most one per message type. */
    private final Map<String, Consumer<JsonObject>> inbox = new ConcurrentHashMap<>();

    /**
     * Copy-on-write lists let registration happen from another thread while the worker iterates.
     */
    private final Map<String, List<Consumer<JsonObject>>> observers = new ConcurrentHashMap<>();

    /** Current roster by uuid. Written on the worker thread, read from others. */
    private volatile Map<String, JsonObject> players = Map.of();

    /** Latest metrics frame: as sent to staff, and with vanished players removed from the count. */
    private volatile String metrics;
    /**
     * The same string as metrics whenever no listed player is vanished.
     */
    private volatile String metricsShown;

    private volatile List<String> plugins = List.of();

    /**
     * Touched only on the worker thread. A purgedHour of -1 makes the first saved minute after
     * start run retention.
     */
    private MetricMinutes.Bucket bucket;
    private long purgedHour = -1;

    public LocalHub(Store store, Logger log, ServerInfo info, int keepDays) {
        this(store, log, info, keepDays, System::currentTimeMillis);
    }

    // The clock is injectable so tests can move time.
    LocalHub(Store store, Logger log, ServerInfo info, int keepDays, LongSupplier clock) {
        this.store = store;
        this.info = info;
        this.keepDays = keepDays;
        this.clock = clock;
        this.failures = new FailureLog(log, clock);
    }

    /** Wired after the Web server exists. */
    public void attach(EventStream events) {
        events.onConnect(this::greeting);
        out = events::publish;
    }

    /** Test seam — production goes through {@link #attach(EventStream)}. */
    void attach(Publisher publisher) {
        out = publisher;
    }

    int keepDays() {
        return keepDays;
    }

    ServerInfo info() {
        return info;
    }

    /** The clock this hub stamps events with. */
    long now() {
        return clock.getAsLong();
    }

    // ---- everything the collectors relay runs on the worker thread ----

    @Override
    public void send(String type, Supplier<JsonObject> data) {
        // For dropped types the supplier is never evaluated.
        if (HANDLED.contains(type)) post(type, data);
    }

    /**
     * A recorded audit row: browsers are told to refetch, and the row is handed to the
     * {@code hub.audit} observers.
     */
    void audited(AuditLog.Entry entry, String outcome) {
        broadcast(Protocol.envelope("audit.new", new JsonObject()));

        JsonObject row = new JsonObject();
        row.addProperty("action", entry.action());
        row.addProperty("outcome", outcome);
        row.addProperty("actor_id", entry.actorId());
        row.addProperty("actor_name", entry.actorName());
        row.addProperty("target", entry.target());
        // Copied so that later changes to the entry's params cannot alter what observers receive
        // on the worker.
        row.add("params", entry.params().deepCopy());
        post(AUDIT, () -> row);
    }

    /** Off the calling thread: the data supplier is evaluated on the worker. */
    private void post(String type, Supplier<JsonObject> data) {
        try {
            thread.execute(() -> {
                try {
                    // A failing observer stops the remaining observers and the hub's own handling
                    // of that message. The worker then moves on.
                    handle(type, data.get());
                } catch (RuntimeException e) {
                    failures.warn("hub " + type, "Helmsman dashboard could not handle " + type, e);
                }
            });
        } catch (RejectedExecutionException e) {
            // The worker has been shut down; the message is dropped.
        }
    }

    /** Registers the single handler for a message type; a second registration is an error. */
    public void on(String type, Consumer<JsonObject> handler) {
        if (inbox.putIfAbsent(type, handler) != null) {
            throw new IllegalStateException("second handler for " + type);
        }
    }

    /** Runs the registered handler on the caller's thread; unknown types are ignored. */
    void deliver(String type, JsonObject data) {
        Consumer<JsonObject> handler = inbox.get(type);
        if (handler == null) return;
        try {
            handler.accept(data);
        } catch (RuntimeException e) {
            failures.warn("deliver " + type, "Helmsman could not apply " + type, e);
        }
    }

    /** Adds a listener that sees every message of a type before the hub handles it. */
    void observe(String type, Consumer<JsonObject> listener) {
        // Listeners run in registration order.
        observers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** To every connected browser, whatever its role. */
    void broadcast(String json) {
        out.publish(role -> json);
    }

    /** Plugin names, as last reported. Empty until the plugin has reported them. */
    List<String> plugins() {
        return plugins;
    }

    public String playerName(UUID uuid) {
        JsonObject p = players.get(uuid.toString());
        // Null when the player is not in the current roster.
        return p == null ? null : p.get("name").getAsString();
    }

    // ---- greeting ----

    /** The state a browser starts from. Reads only volatile state. */
    List<String> greeting(Role role) {
        JsonObject status = new JsonObject();
        status.addProperty("online", true);
        status.addProperty("mc_version", info.mcVersion());
        // The hub's current time, since a running hub implies the server is up.
        status.addProperty("last_seen_at", Instant.ofEpochMilli(clock.getAsLong()).toString());

        List<String> list = new ArrayList<>();
        list.add(Protocol.envelope("server.status", status));
        list.add(snapshot(players, role.atLeast(SEES_VANISHED)));

        // The same gate as live metrics frames.
        String latest = role.atLeast(SEES_VANISHED) ? metrics : metricsShown;
        if (latest != null) list.add(latest);
        return list;
    }

    // ---- the single writer ----

    private void handle(String type, JsonObject data) {
        // Observers see each message before the hub's state changes.
        for (Consumer<JsonObject> listener : observers.getOrDefault(type, List.of())) {
            listener.accept(data);
        }
        switch (type) {
            case "metrics" -> onMetrics(data);
            case "players.snapshot" -> onSnapshot(data);
            case "player.join" -> onJoin(data);
            case "player.quit" -> onQuit(data);
            case "player.vanish" -> onVanish(data);
            case "lag.spike" -> onLagSpike(data);
            case "server.plugins" -> plugins = data.getAsJsonArray("plugins").asList().stream()
                    .map(p -> p.getAsJsonObject().get("name").getAsString())
                    .toList();
            default -> {} // other types are handled by observers only
        }
    }

    private void onMetrics(JsonObject data) {
        long minute = MetricMinutes.minuteOf(clock.getAsLong());
        // Persist the previous minute as soon as a new one starts.
        if (bucket != null && bucket.minute != minute) {
            save(bucket);
            bucket = null;
        }
        if (bucket == null) bucket = new MetricMinutes.Bucket(minute);
        bucket.add(
                data.get("tps_1m").getAsDouble(),
                data.get("mspt").getAsDouble(),
                data.get("ram_used_mb").getAsLong(),
                data.get("ram_max_mb").getAsLong(),
                data.get("players").getAsInt());

        // The plugin's count includes vanished players; viewers below staff get it reduced.
        String json = Protocol.envelope("metrics", data);
        // Counted from the roster as currently held, not from the frame.
        long hidden = players.values().stream().filter(LocalHub::vanished).count();
        String shown = json;
        if (hidden > 0) {
            JsonObject forViewers = data.deepCopy();
            // Clamped at zero. If the plugin reports 3 players while the roster holds 5 vanished,
            // viewers see 0, not -2.
            forViewers.addProperty("players", Math.max(0, data.get("players").getAsInt() - hidden));
            shown = Protocol.envelope("metrics", forViewers);
        }
        metrics = json;
        metricsShown = shown;
        String toViewers = shown;
        out.publish(role -> role.atLeast(SEES_VANISHED) ? json : toViewers);
    }

    private void save(MetricMinutes.Bucket b) {
        store.writeDroppable(c -> {
            MetricMinutes.save(c, b);
            return null;
        });

        // Retention runs once per hour, on the first saved minute of a new hour.
        long hour = TimeUnit.MILLISECONDS.toHours(b.minute);
        if (hour != purgedHour) {
            purgedHour = hour;
            long cutoff = b.minute - TimeUnit.DAYS.toMillis(keepDays);
            store.writeDroppable(c -> {
                MetricMinutes.purge(c, cutoff);
                LagSpikes.purge(c, cutoff);
                return null;
            });
            // Lets observers run their hourly housekeeping.
            handle(HOUR, new JsonObject());
        }
    }

    private void onSnapshot(JsonObject data) {
        Map<String, JsonObject> next = new HashMap<>();
        for (JsonElement e : data.getAsJsonArray("players")) {
            JsonObject p = forBrowsers(e.getAsJsonObject());
            next.put(p.get("uuid").getAsString(), p);
        }
        // Swapped whole as an immutable map, so readers on other threads never see a partly built
        // roster. A uuid repeated in the snapshot keeps its last entry.
        players = Map.copyOf(next);

        String all = snapshot(players, true);
        String shown = snapshot(players, false);
        out.publish(role -> role.atLeast(SEES_VANISHED) ? all : shown);
    }

    private void onJoin(JsonObject data) {
        JsonObject p = forBrowsers(data);
        put(p);
        String json = Protocol.envelope("player.join", p);
        boolean hidden = vanished(p);
        out.publish(role -> hidden && !role.atLeast(SEES_VANISHED) ? null : json);
    }

    private void onQuit(JsonObject data) {
        String uuid = data.get("uuid").getAsString();
        // Visibility is decided from the roster before the player is removed.
        JsonObject old = players.get(uuid);
        boolean hidden = old != null && vanished(old);

        Map<String, JsonObject> next = new HashMap<>(players);
        next.remove(uuid);
        players = Map.copyOf(next);

        String json = Protocol.envelope("player.quit", data);
        out.publish(role -> hidden && !role.atLeast(SEES_VANISHED) ? null : json);
    }

    private void onVanish(JsonObject data) {
        String uuid = data.get("uuid").getAsString();
        boolean now = data.get("vanished").getAsBoolean();
        JsonObject old = players.get(uuid);

        // An unknown player or an unchanged flag publishes nothing.
        if (old == null || vanished(old) == now) return;

        // Older maps and their readers still hold the old object, so the change goes on a copy.
        JsonObject p = old.deepCopy();
        if (now) p.addProperty("vanished", true);
        else p.remove("vanished");
        put(p);

        String forStaff = Protocol.envelope("player.vanish", data);

        // To viewers, vanishing looks like the player leaving and unvanishing like them joining.
        String forViewers = now
                ? Protocol.envelope("player.quit", Messages.playerQuit(UUID.fromString(uuid)))
                : Protocol.envelope("player.join", p);

        out.publish(role -> role.atLeast(SEES_VANISHED) ? forStaff : forViewers);
    }

    /** Stored first, so the broadcast frame carries the row's id. */
    private void onLagSpike(JsonObject data) {
        // Stamped before the write, and the same value goes into both the row and the frame.
        long at = clock.getAsLong();
        store.write(c -> LagSpikes.insert(c, at, data))
                .thenAccept(id -> {
                    String json = Protocol.envelope("lag.spike", LagSpikes.json(id, at, data));
                    out.publish(role -> json);
                });
    }

    /**
     * Each change copies the whole map. That keeps the volatile swap the only point where readers
     * see new state.
     */
    private void put(JsonObject p) {
        Map<String, JsonObject> next = new HashMap<>(players);
        next.put(p.get("uuid").getAsString(), p);
        players = Map.copyOf(next);
    }

    /** {@code ip} is stripped from anything a browser can receive. */
    private static JsonObject forBrowsers(JsonObject player) {
        // Mutates the object passed in, so callers hand over objects they will not reuse.
        player.remove("ip");
        return player;
    }

    private static boolean vanished(JsonObject player) {
        return player.has("vanished") && player.get("vanished").getAsBoolean();
    }

    private static String snapshot(Map<String, JsonObject> players, boolean withVanished) {
        JsonObject data = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject p : players.values()) {
            if (!withVanished && vanished(p)) continue;
            list.add(p);
        }
        data.add("players", list);
        return Protocol.envelope("players.snapshot", data);
    }

    /** Blocks until everything queued before the call has been handled. */
    void awaitIdle() throws InterruptedException, ExecutionException {
        // The executor runs tasks one at a time in order, so when this empty task completes,
        // everything queued earlier has finished.
        thread.submit(() -> {}).get();
    }

    @Override
    public void close() {
        try {
            // STOP is queued behind any pending messages, so those are handled first.
            thread.execute(() -> {
                // Lets observers react to the shutdown, then saves the unfinished minute.
                try {
                    handle(STOP, new JsonObject());
                } catch (RuntimeException e) {
                    failures.warn("hub " + STOP, "Helmsman dashboard could not handle " + STOP, e);
                }
                if (bucket != null) {
                    MetricMinutes.Bucket b = bucket;
                    // This save uses write rather than writeDroppable.
                    store.write(c -> {
                        MetricMinutes.save(c, b);
                        return null;
                    });
                    bucket = null;
                }
            });
        } catch (RejectedExecutionException e) {
            // Already closed.
            return;
        }
        thread.shutdown();
        try {
            // Waits at most 5 seconds and carries on whether or not the worker finished.
            thread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Nothing is published to browsers once the hub is down.
        out = json -> {};
    }

    /** How the worker reaches the browsers; a seam so tests need no socket. */
    @FunctionalInterface
    interface Publisher {
        void publish(Function<Role, String> json);
    }

}
