package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.auth.Sessions;
import io.github.elvato.helmsman.command.CommandFilter;
import io.github.elvato.helmsman.store.Store;
import io.github.elvato.helmsman.text.Lang;
import io.github.elvato.helmsman.web.HttpError;
import io.github.elvato.helmsman.web.RateLimit;
import io.github.elvato.helmsman.web.Request;
import io.github.elvato.helmsman.web.Router;
import io.github.elvato.helmsman.web.Web;
import io.github.elvato.helmsman.web.WebFeature;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Discord webhook alerts for local mode. Audit events and lag spikes
 * become Helmsman embeds, posted straight to one Discord webhook.
 *
 * <p>Covered here: risky commands, command punishments, bans without a
 * reason, ban evasion and lag spikes.
 *
 * <p>One webhook, overwritten on save.
 */
public final class LocalAlerts implements WebFeature, AutoCloseable {

    /**
     * Discord webhook urls, the "canary." and "ptb." hosts included. The
     * token length is capped rather than open-ended.
     */
    static final java.util.regex.Pattern WEBHOOK_URL =
            java.util.regex.Pattern.compile(
                    "https://(?:(?:ptb|canary)\\.)?discord(?:app)?\\.com/api"
                            + "(?:/v\\d{1,2})?/webhooks/\\d{17,20}/[A-Za-z0-9_-]{20,200}");

    /**
     * Pause after each post, taken on the sender thread.
     */
    static final long SEND_GAP_MILLIS = 2000;

    /** Most alerts waiting to be sent; past this they are dropped and counted. */
    static final int QUEUE_SIZE = 20;
    /**
     * 10 minutes, or 600000 ms. Spikes within the window are counted rather than sent.
     */
    static final long LAG_ALERT_GAP_MILLIS = java.util.concurrent.TimeUnit.MINUTES.toMillis(10);

    /** Longest webhook url accepted. */
    static final int MAX_URL = 300;

    /** We retry once on a 429, and only when Retry-After is at most this long. */
    private static final int MAX_RETRY_AFTER_SECONDS = 10;
    private static final java.time.Duration SEND_TIMEOUT = java.time.Duration.ofSeconds(5);
    /**
     * Key of the single settings row that load reads and keep and markBroken write.
     */
    private static final String NAME = "discord_webhook";

    /**
     * Orange is for risky commands and lag, red for bans without a reason and ban evasion, blue
     * for punishments. Each is a 24-bit RGB embed color.
     */
    static final int ORANGE = 0xc2410c;
    static final int RED = 0xb42318;
    static final int BLUE = 0x4338ca;

    /**
     * Only these verbs, after a "command." or "punish." prefix, raise an alert.
     */
    private static final java.util.Set<String> VERBS = java.util.Set.of("kick", "ban", "unban", "mute", "unmute", "warn");

    /**
     * Backslash is in the set, so a backslash already in the text cannot cancel an added escape.
     */
    private static final java.util.regex.Pattern MARKDOWN = java.util.regex.Pattern.compile("([\\\\*_~`|>\\[\\]])");

    /** One alert, before it is turned into an embed. */
    record Alert(String kind, String title, String text, int color, String page, List<String[]> fields, long at) {
    }

    private final LocalHub hub;
    private final Store store;
    private final LocalSettings settings;
    private final String serverId;
    private final String publicUrl;
    private final java.util.function.BiFunction<String, String, String> poster;
    private final long gapMillis;

    /**
     * At most 5 test posts per minute for this server.
     */
    private final RateLimit tests = new RateLimit(5, java.util.concurrent.TimeUnit.MINUTES.toMillis(1), System::currentTimeMillis);
    /**
     * The sends, one at a time and in order. The queue bounds how much can pile
     * up here — without it a burst waits out every gap after it, and the last
     * alert lands minutes on.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon().name("Helmsman alerts").factory());
    /**
     * Incremented before a task is handed to the sender and decremented after delivery or
     * rejection.
     */
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * Counts alerts dropped since the last delivery.
     */
    private final AtomicInteger skipped = new AtomicInteger();
    private HttpClient client;

    /**
     * Volatile because the sender thread, the observers and the request threads all read it. It
     * holds url, hint, language and broken.
     */
    private volatile JsonObject hook;
    /**
     * Null until the first lag alert, so the first spike always gets through this check.
     */
    private Long lastLagAlert;
    private int lagSinceLast;

    private LocalAlerts(LocalHub hub, Store store, LocalSettings settings, String serverId,
                        String publicUrl, java.util.function.BiFunction<String, String, String> poster,
                        long gapMillis, JsonObject hook) {
        this.hub = hub;
        this.store = store;
        this.settings = settings;
        this.serverId = serverId;
        // Trailing slashes are stripped so the links and avatar url built from this do not get a
        // double slash.
        this.publicUrl = publicUrl == null ? null : publicUrl.replaceAll("/+$", "");
        this.poster = poster;
        this.gapMillis = gapMillis;
        this.hook = hook;
    }

    public static LocalAlerts load(LocalHub hub, Store store, LocalSettings settings,
                                   java.util.UUID serverId, String publicUrl) throws java.sql.SQLException {
        HttpClient http = HttpClient.newBuilder().connectTimeout(SEND_TIMEOUT).build();
        try {
            // The client is attached only after a successful load, so close can shut it down. With
            // an injected poster it stays null.
            LocalAlerts alerts = load(hub, store, settings, serverId, publicUrl, (url, body) -> post(http, url, body), SEND_GAP_MILLIS);
            alerts.client = http;
            return alerts;
        } catch (java.sql.SQLException | RuntimeException e) {
            // A load that fails loses its reference to the client, and with it
            // the only way to stop it.
            http.shutdownNow();
            throw e;
        }
    }

    static LocalAlerts load(LocalHub hub, Store store, LocalSettings settings,
                            java.util.UUID serverId, String publicUrl,
                            java.util.function.BiFunction<String, String, String> poster,
                            long gapMillis) throws java.sql.SQLException {
        // No row means no webhook configured. The stored value is the same JSON object that keep
        // writes.
        String saved = store.read(c -> {
            try (var s = c.prepareStatement("SELECT value FROM settings WHERE name = ?")) {
                s.setString(1, NAME);
                try (var r = s.executeQuery()) {
                    return r.next() ? r.getString(1) : null;
                }
            }
        });
        return new LocalAlerts(hub, store, settings, serverId.toString(), publicUrl, poster, gapMillis,
                saved == null ? null : JsonParser.parseString(saved).getAsJsonObject());
    }

    public void listen() {
        hub.observe("hub.audit", row -> {
            // Read hook once, so the null check and the language come from the same webhook.
            JsonObject h = hook;
            if (h != null) {
                // Alerts use the webhook's language, not the panel's.
                Alert alert = alert(row, h.get("language").getAsString(), hub.now());
                if (alert != null) queue(alert);
            }
        });
        hub.observe("lag.spike", this::onLagSpike);
    }

    @Override
    public void register(Router router, Web web) {
        String path = "/api/servers/{server}/discord-webhook";
        router.add("GET", path, Role.ADMIN, req -> {
            OverviewRoutes.checkServer(req, serverId);
            req.json(200, status(hook));
        });
        router.add("PUT", path, Role.ADMIN, this::save);
        router.add("PATCH", path, Role.ADMIN, this::language);
        router.add("DELETE", path, Role.ADMIN, this::remove);
        router.add("POST", path + "/test", Role.ADMIN, this::test);
    }

    private static JsonObject status(JsonObject h) {
        JsonObject o = new JsonObject();
        o.addProperty("configured", h != null);
        o.addProperty("hint", h == null ? null : h.get("hint").getAsString());
        o.addProperty("broken", h != null && h.get("broken").getAsBoolean());
        o.addProperty("language", h == null ? null : h.get("language").getAsString());
        return o;
    }

    /** Save a webhook after checking its shape. Overwrites. */
    private void save(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);
        JsonObject body = req.json();
        // A missing or non-string url becomes the empty string, which fails the pattern and gives
        // a 422.
        String url = body.get("url") instanceof JsonPrimitive p && p.isString() ? p.getAsString().strip() : "";
        // The length check runs before the regex, so anything over 300 characters is never
        // matched.
        if (url.length() > MAX_URL || !WEBHOOK_URL.matcher(url).matches()) {
            throw new HttpError(422, "invalid_webhook");
        }

        JsonObject old = hook;
        // The language comes from the body first, then the previous webhook, then the panel
        // setting. A language given in the body but not in Lang.LANGUAGES is a 422, not a
        // fallback.
        String language = body.has("language") ? languageOf(body.get("language"))
                : old != null ? old.get("language").getAsString()
                : settings.current().get("language").getAsString();

        JsonObject h = new JsonObject();
        h.addProperty("url", url);
        // The pattern guarantees at least 20 token characters, so the last four always exist. Only
        // this hint leaves the server through status; the url never does.
        h.addProperty("hint", url.substring(url.length() - 4));
        h.addProperty("language", language);
        // A newly saved url starts out unbroken, even if the old one was marked gone.
        h.addProperty("broken", false);

        JsonObject params = new JsonObject();
        params.addProperty("hint", h.get("hint").getAsString());
        params.addProperty("language", language);
        // Overwrite: whatever was there goes.
        keep(h, entry(req, "alerts.webhook_set", params));
        req.json(200, status(h));
    }

    /** Change the language without having to hand the url back to us. */
    private void language(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);
        String language = languageOf(req.json().get("language"));
        JsonObject old = hook;
        // PATCH only changes an existing webhook; it cannot create one.
        if (old == null) throw new HttpError(404, "no_webhook");

        // The published object is never changed in place. Other threads keep reading the old copy
        // until hook is swapped.
        JsonObject h = old.deepCopy();
        h.addProperty("language", language);
        JsonObject params = new JsonObject();
        params.addProperty("language", language);
        keep(h, entry(req, "alerts.webhook_language", params));
        req.json(200, status(h));
    }

    private void remove(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);
        // Removing when nothing is saved writes and logs nothing, but still answers 204.
        if (hook != null) keep(null, entry(req, "alerts.webhook_remove", new JsonObject()));
        req.noContent();
    }

    /** Send a test message; success clears the broken mark, a gone webhook sets it. */
    private void test(Request req) throws Exception {
        OverviewRoutes.checkServer(req, serverId);
        JsonObject h = hook;
        if (h == null) throw new HttpError(404, "no_webhook");
        // The rate limit is checked after the 404, so a missing webhook does not use up any of the
        // 5 tests per minute.
        if (!tests.allow(serverId)) throw new HttpError(429, "too_many_tests");

        JsonObject body = new JsonObject();
        body.addProperty("content", Lang.in(h.get("language").getAsString(), "alert.test_message",
                md(hub.info().name())));
        // The test posts straight from the request thread. It bypasses the queue, the per-kind
        // switches and the broken check in deliver, so it can reach a webhook marked broken.
        String error = poster.apply(h.get("url").getAsString(), withoutMentions(body).toString());
        // Only trust a gone: a slow reply isn't a deleted webhook.
        if (error == null || "gone".equals(error)) markBroken(h, "gone".equals(error));
        JsonObject result = new JsonObject();
        result.addProperty("error", error);
        req.json(200, result);
    }

    /** Write the webhook row and its audit line as one fact, then publish it. */
    private synchronized void keep(JsonObject h, AuditLog.Entry by) {
        long now = hub.now();
        store.write(c -> {
            try (var s = c.prepareStatement(h == null
                    ? "DELETE FROM settings WHERE name = ?"
                    : "INSERT INTO settings (name, value) VALUES (?, ?) ON CONFLICT (name) DO UPDATE SET value = excluded.value")) {
                s.setString(1, NAME);
                if (h != null) s.setString(2, h.toString());
                s.executeUpdate();
            }
            // The audit row goes in the same write callback as the settings row.
            AuditLog.insert(c, now, by, "succeeded");
            return null;
        }).join();
        hook = h;
        hub.audited(by, "succeeded");
    }

    /**
     * This does nothing when there is no webhook, the saved one is no longer the posted url, or the
     * mark already matches, so repeated gone replies write once. The write is not waited on, and
     * no audit line is recorded.
     */
    private synchronized void markBroken(JsonObject posted, boolean broken) {
        JsonObject h = hook;
        if (h == null || !h.get("url").equals(posted.get("url")) || h.get("broken").getAsBoolean() == broken) return;
        JsonObject next = h.deepCopy();
        next.addProperty("broken", broken);
        store.write(c -> {
            try (var s = c.prepareStatement("UPDATE settings SET value = ? WHERE name = ?")) {
                s.setString(1, next.toString());
                s.setString(2, NAME);
                s.executeUpdate();
            }
            return null;
        });
        hook = next;
    }

    /** A storm shouldn't read as one alert per sample — one per window, counting what it held back. */
    private void onLagSpike(JsonObject spike) {
        JsonObject h = hook;
        long now = hub.now();
        if (h == null) return;
        // The window runs from the last spike that was sent, not the last one seen. Spikes at
        // minutes 0, 3, 7 and 12: the first and the last are sent, and the last carries "2 more".
        // The window restarts even when queue later drops the alert because the kind is off or the
        // queue is full.
        if (lastLagAlert != null && now - lastLagAlert < LAG_ALERT_GAP_MILLIS) {
            lagSinceLast++;
            return;
        }
        lastLagAlert = now;
        int more = lagSinceLast;
        lagSinceLast = 0;

        String language = h.get("language").getAsString();
        // Locale.ROOT keeps the decimal point a dot whatever the default locale is. 1500 ms shows
        // as "1.5".
        String text = Lang.in(language, "alert.lag_text", String.format(java.util.Locale.ROOT, "%.1f", spike.get("duration_ms").getAsLong() / 1000.0));
        if (more > 0) text += Lang.in(language, "alert.lag_more", more);

        List<String[]> fields = new java.util.ArrayList<>();
        // Tick times are rounded to whole milliseconds, so 51.6 becomes 52.
        fields.add(field(language, "alert.peak_tick", Lang.in(language, "alert.ms_value", Math.round(spike.get("peak_mspt").getAsDouble()))));
        fields.add(field(language, "alert.average_tick", Lang.in(language, "alert.ms_value", Math.round(spike.get("avg_mspt").getAsDouble()))));
        fields.add(field(language, "alert.players_online", spike.get("players").getAsString()));
        JsonElement gc = spike.get("gc_ms");
        // The GC time may be missing or null; it is shown only when above zero.
        if (gc != null && !gc.isJsonNull() && gc.getAsLong() > 0) {
            fields.add(field(language, "alert.garbage_collection", Lang.in(language, "alert.ms_value", gc.getAsLong())));
        }

        queue(new Alert("lag_spikes", Lang.in(language, "alert.lag_spike"), text,
                ORANGE, "lag-spikes", fields, now));
    }

    /**
     * Turn one audit row into a single line for Discord, or nothing at all.
     */
    static Alert alert(JsonObject row, String language, long now) {
        String action = row.get("action").getAsString();
        String outcome = row.get("outcome").getAsString();
        JsonObject p = row.getAsJsonObject("params");
        String target = string(row, "target");

        // An in-game command isn't a panel command: `ban` issued from chat
        // arrives as `ingame.command`, and the panel-only kinds below would
        // never see it.
        if (action.equals("ingame.command")) {
            String name = string(p, "mc_name");
            String actor = name != null ? md(name) : Lang.in(language, "alert.console");
            String command = p.get("command").getAsString();
            boolean blocked = outcome.equals("rejected");
            JsonArray risky = p.getAsJsonArray("risky");
            // A risky command always becomes a risky alert, whether it was blocked or ran. A risky
            // ban therefore never also raises a punishment or no-reason alert.
            if (!risky.isEmpty()) {
                List<String> reasons = new java.util.ArrayList<>();
                risky.forEach(r -> reasons.add(r.getAsString().replace('_', ' ')));
                return new Alert("risky_commands",
                        Lang.in(language, blocked ? "alert.risky_command_blocked" : "alert.risky_command"),
                        by(language, actor, Lang.in(language, blocked ? "alert.tried" : "alert.ran", code(command))),
                        ORANGE, "audit?category=risky",
                        List.<String[]>of(field(language, "alert.flagged_for", String.join(", ", reasons))), now);
            }
            // Blocked and unknown commands are not news.
            String kind = blocked ? null : StaffRoutes.IN_GAME_KINDS.get(CommandFilter.label(command));
            if (kind == null) return null;
            String text = by(language, actor, Lang.in(language, "alert.ran", code(command)));
            // A ban with nothing after the target carries no reason.
            return kind.equals("ban") && command.strip().split("\\s+").length <= 2
                    ? new Alert("ban_without_reason", Lang.in(language, "alert.ban_without_reason"),
                            text, RED, "audit?category=commands", List.of(), now)
                    : new Alert("punishments", Lang.in(language, "alert.moderation"),
                            text, BLUE, "audit?category=commands", List.of(), now);
        }

        // The verb is the text after the first dot, so "punish.ban" gives "ban". Any other prefix
        // gives no verb.
        String verb = action.startsWith("command.") || action.startsWith("punish.")
                ? action.substring(action.indexOf('.') + 1) : null;
        String actorId = string(row, "actor_id");
        if (verb != null && VERBS.contains(verb) && outcome.equals("succeeded") && actorId != null) {
            String actor = actorId.equals("console") ? Lang.in(language, "alert.console") : md(string(row, "actor_name"));
            String name = string(p, "target_name");
            String text = by(language, actor, Lang.in(language, "alert.moderation_text",
                    Lang.in(language, "alert.verb_" + verb),
                    md(name != null ? name : target.substring(0, Math.min(8, target.length())))));
            List<String[]> fields = new java.util.ArrayList<>();
            if (p.has("duration_minutes") && !p.get("duration_minutes").isJsonNull()) {
                fields.add(field(language, "alert.duration", Lang.in(language, "alert.minutes_value", p.get("duration_minutes").getAsLong())));
            }
            String reason = string(p, "reason");
            if (reason != null && !reason.isEmpty()) {
                // The cap applies before escaping, so the escaped text can run to 400 characters.
                // deliver cuts every field at 1024.
                fields.add(field(language, "alert.reason", md(reason.length() > 200 ? reason.substring(0, 200) : reason)));
            }
            // A ban without a reason gets its own kind of alert.
            boolean noReason = verb.equals("ban") && (reason == null || reason.isEmpty());
            return new Alert(noReason ? "ban_without_reason" : "punishments",
                    Lang.in(language, noReason ? "alert.ban_without_reason" : "alert.moderation"),
                    text, noReason ? RED : BLUE, "audit?category=commands", fields, now);
        }

        if (action.equals("player.ban_evasion")) {
            List<String> linked = new java.util.ArrayList<>();
            p.getAsJsonArray("linked").forEach(a -> linked.add("**" + md(a.getAsJsonObject().get("name").getAsString()) + "**"));
            String names = String.join(", ", linked);
            List<String> parts = new java.util.ArrayList<>();
            List<String[]> fields = new java.util.ArrayList<>();
            if (!linked.isEmpty()) {
                parts.add(Lang.in(language, "alert.evasion_linked", names));
                fields.add(field(language, "alert.linked_accounts", names));
            }
            if (p.get("shared_address").getAsInt() > 0) {
                parts.add(Lang.in(language, "alert.evasion_shared"));
                fields.add(field(language, "alert.shared_address", Lang.in(language, "alert.with_banned_account")));
            }
            String player = string(p, "mc_name");
            return new Alert("ban_evasion", Lang.in(language, "alert.ban_evasion"),
                    by(language, md(player != null ? player : target.substring(0, 8)),
                            Lang.in(language, "alert.evasion_joined", String.join(Lang.in(language, "alert.evasion_and"), parts))),
                    RED, "players/" + target, fields, now);
        }
        return null;
    }

    private void queue(Alert alert) {
        // The per-kind switch is read from the panel settings each time an alert is queued.
        if (!settings.current().getAsJsonObject("alerts").get(alert.kind()).getAsBoolean()) return;
        // Past the queue limit an alert is dropped and counted; the next one
        // sent mentions how many were skipped.
        if (queued.incrementAndGet() > QUEUE_SIZE) {
            queued.decrementAndGet();
            skipped.incrementAndGet();
            return;
        }
        try {
            sender.execute(() -> {
                try {
                    deliver(alert);
                } finally {
                    // The slot is freed before the gap sleep, so the queue counts only alerts
                    // still waiting to be delivered. With a 2 s gap, a full queue of 20 drains in
                    // about 40 s plus send time.
                    queued.decrementAndGet();
                }
                // The gap belongs inside the send: a caller waiting for it would
                // be back on the game loop.
                try {
                    Thread.sleep(gapMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // After close the sender rejects new work, so the count taken above is undone.
            queued.decrementAndGet();
        }
    }

    /** Post one alert, on the sender thread. */
    private void deliver(Alert alert) {
        JsonObject h = hook;
        // A broken webhook takes alerts off the queue without posting them. The skipped count is
        // left for the first post after the mark clears.
        if (h == null || h.get("broken").getAsBoolean()) return;
        String text = alert.text();
        // The count is reset when the post is attempted, whether or not Discord accepts it.
        int missed = skipped.getAndSet(0);
        if (missed > 0) text += Lang.in(h.get("language").getAsString(), "alert.skipped", missed);

        JsonObject embed = new JsonObject();
        embed.addProperty("title", alert.title());
        embed.addProperty("description", text);
        embed.addProperty("color", alert.color());
        if (publicUrl != null) embed.addProperty("url", publicUrl + "/dashboard/" + serverId + "/" + alert.page());
        // Instant.toString gives an ISO-8601 UTC time, which is what the embed timestamp takes.
        embed.addProperty("timestamp", java.time.Instant.ofEpochMilli(alert.at()).toString());
        JsonObject footer = new JsonObject();
        footer.addProperty("text", hub.info().name());
        embed.add("footer", footer);
        JsonArray fields = new JsonArray();
        for (String[] f : alert.fields()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", f[0]);
            // Discord refuses the whole embed over one long field.
            o.addProperty("value", f[1].length() > 1024 ? f[1].substring(0, 1024) : f[1]);
            o.addProperty("inline", true);
            fields.add(o);
        }
        embed.add("fields", fields);

        JsonObject body = new JsonObject();
        body.addProperty("username", "Helmsman");
        if (publicUrl != null) body.addProperty("avatar_url", publicUrl + "/logo-256.png");
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        body.add("embeds", embeds);
        if ("gone".equals(poster.apply(h.get("url").getAsString(), withoutMentions(body).toString()))) {
            markBroken(h, true);
        }
    }

    /** Stop Discord pinging anyone for a nickname that happens to look like one. */
    private static JsonObject withoutMentions(JsonObject body) {
        JsonObject none = new JsonObject();
        // An empty parse list stops Discord from turning any text in the message into a mention.
        none.add("parse", new JsonArray());
        body.add("allowed_mentions", none);
        return body;
    }

    /** Returns an error tag, or null when Discord accepted it. */
    static String post(HttpClient http, String url, String json) {
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpResponse<String> r;
            try {
                r = http.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(SEND_TIMEOUT)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json))
                        .build(), HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                return "failed";
            } catch (InterruptedException e) {
                // shutdownNow() interrupts the sending thread; that is not the
                // webhook's fault, so it must not read as gone.
                Thread.currentThread().interrupt();
                return "failed";
            }
            // 429 is a clean refusal Discord made without acting: persisting it
            // would call a live webhook dead until someone hits Test.
            if (r.statusCode() == 429) {
                // The default of 11 is above MAX_RETRY_AFTER_SECONDS, so a body without a readable
                // retry_after gives up instead of retrying.
                double wait = 11;
                try {
                    wait = JsonParser.parseString(r.body()).getAsJsonObject()
                            .get("retry_after").getAsDouble();
                } catch (RuntimeException ignored) {
                }
                // Wait out a short Retry-After once; a longer or unreadable one gives up.
                if (attempt == 0 && wait <= MAX_RETRY_AFTER_SECONDS) {
                    try {
                        // retry_after is in seconds and may be fractional: 0.5 becomes a 500 ms
                        // sleep.
                        Thread.sleep((long) (wait * 1000.0));
                        continue;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return "failed";
                    }
                }
                return "rate_limited";
            }
            // Any 2xx counts as accepted, including the 204 a webhook post without a wait returns.
            if (r.statusCode() / 100 == 2) return null;
            // 404/403/401 means the webhook is really gone or revoked.
            return r.statusCode() == 401 || r.statusCode() == 403 || r.statusCode() == 404
                    ? "gone" : "failed";
        }
        // Every pass returns or continues, so the method only reaches this line to satisfy the
        // compiler.
        return "rate_limited";
    }

    @Override
    public void close() {
        // Interrupts the sender thread and discards alerts still waiting.
        sender.shutdownNow();
        // The client owns its own selector thread, which shutdownNow ends.
        if (client != null) client.shutdownNow();
    }

    // -----------------------------------------------------------------

    private static String languageOf(JsonElement v) {
        if (v instanceof JsonPrimitive p && p.isString() && Lang.LANGUAGES.contains(p.getAsString())) {
            return p.getAsString();
        }
        throw new HttpError(422, "invalid_language");
    }

    /** Audit entry for the signed-in user; without a player it is the console. */
    private static AuditLog.Entry entry(Request req, String action, JsonObject params) {
        Sessions.Session s = req.session();
        // A session with no player uuid is recorded as the console.
        return new AuditLog.Entry(s.playerUuid() == null ? "console" : s.playerUuid(), s.playerName(),
                req.clientIp(), action, null, params, null);
    }

    /** Prefixes the text with who did it. */
    private static String by(String language, String actor, String text) {
        return Lang.in(language, "alert.actor_prefix", actor, text);
    }

    private static String[] field(String language, String key, String value) {
        return new String[]{Lang.in(language, key), value};
    }

    /** Player nicknames and chat are attacker-controlled, and Discord renders markdown. */
    static String md(String text) {
        // Each listed character gets a backslash in front, so "a_b" becomes "a\_b".
        return MARKDOWN.matcher(text).replaceAll("\\\\$1");
    }

    /** Shows text as inline code, backticks swapped out and cut to 200 characters. */
    static String code(String text) {
        // Backticks become quotes so the text cannot close the code span. The 200-character cut
        // happens after the swap.
        String safe = text.replace('`', '\'');
        return "`" + (safe.length() > 200 ? safe.substring(0, 200) : safe) + "`";
    }

    private static String string(JsonObject o, String key) {
        JsonElement v = o.get(key);
        // A missing key and a JSON null both give null.
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }
}
