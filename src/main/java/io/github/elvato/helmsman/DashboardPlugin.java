/*
 * Runs a Paper plugin whose features all depend on a local dashboard web server. onEnable loads
 * the config and calls startWeb to open the database, hub and web routes, then stops early if no
 * hub came out of it. After that it registers the player, ban screen, command, mute and chat
 * pieces and subscribes handlers to hub messages such as "settings", "mutes.list" and
 * "punish.result". It also schedules a task that samples metrics every second. Settings messages
 * pass through applySettings, which hands listener changes to the main thread in applySwitches.
 * onDisable flushes the logs, then closes the web server, alerts, hub and store in that order.
 */
package io.github.elvato.helmsman;

import io.github.elvato.helmsman.alts.BanCheck;
import io.github.elvato.helmsman.chat.ChatEvents;
import io.github.elvato.helmsman.chat.ChatLog;
import io.github.elvato.helmsman.command.Command;
import io.github.elvato.helmsman.command.CommandExecutor;
import io.github.elvato.helmsman.command.CommandFilter;
import io.github.elvato.helmsman.command.CommandWatcher;
import io.github.elvato.helmsman.command.HelmsmanCommand;
import io.github.elvato.helmsman.command.PaperHelmsmanCommand;
import io.github.elvato.helmsman.command.WebCommand;
import io.github.elvato.helmsman.compat.BanPlugins;
import io.github.elvato.helmsman.config.PluginConfig;
import io.github.elvato.helmsman.local.CommandRunner;
import io.github.elvato.helmsman.local.ExportRoutes;
import io.github.elvato.helmsman.local.LocalAlerts;
import io.github.elvato.helmsman.local.LocalChat;
import io.github.elvato.helmsman.local.LocalCommandLog;
import io.github.elvato.helmsman.local.LocalHub;
import io.github.elvato.helmsman.local.LocalPunishments;
import io.github.elvato.helmsman.local.LocalSettings;
import io.github.elvato.helmsman.local.OverviewRoutes;
import io.github.elvato.helmsman.local.PlayerRecords;
import io.github.elvato.helmsman.local.PlayerRoutes;
import io.github.elvato.helmsman.local.PunishRoutes;
import io.github.elvato.helmsman.local.ServerInfo;
import io.github.elvato.helmsman.local.SettingsRoutes;
import io.github.elvato.helmsman.local.StaffRoutes;
import io.github.elvato.helmsman.metrics.MetricSampler;
import io.github.elvato.helmsman.metrics.PaperServer;
import io.github.elvato.helmsman.metrics.PlayerTracker;
import io.github.elvato.helmsman.metrics.TickEvents;
import io.github.elvato.helmsman.metrics.TickProfiler;
import io.github.elvato.helmsman.mute.MuteListener;
import io.github.elvato.helmsman.net.InstanceId;
import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.punish.PunishmentList;
import io.github.elvato.helmsman.screen.BanScreenListener;
import io.github.elvato.helmsman.screen.PunishMessages;
import io.github.elvato.helmsman.screen.Screens;
import io.github.elvato.helmsman.store.Store;
import io.github.elvato.helmsman.text.Lang;
import io.github.elvato.helmsman.web.Web;
import io.github.elvato.helmsman.web.WebFeature;
import io.github.elvato.helmsman.web.WebSettings;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Dashboard entry point.
 *
 * <p>Hosts the local dashboard web server (unless {@code web.enabled} is off) and wires the
 * plugin's features to it.
 */
public final class DashboardPlugin extends JavaPlugin {

    // One second in server ticks.
    private static final long TICKS_PER_SECOND = 20L;
    /**
     * Handed to the LocalHub constructor in startWeb.
     */
    private static final int KEEP_DAYS = 7;
    /**
     * Time limit for each dashboard command that CommandRunner runs on the main thread, here 10
     * seconds.
     */
    private static final long COMMAND_TIMEOUT_MILLIS = 10000L;

    /**
     * Runs work on the main thread. Tasks handed in once the plugin is disabled are dropped.
     */
    private final Executor mainThread = task -> {
        try {
            // Queues the task for a later server tick instead of running it inline, so hub
            // handlers on any thread can use this executor.
            Bukkit.getScheduler().runTask(this, task);
        } catch (IllegalPluginAccessException plugin_disabled) {
            // The plugin is disabled; the task is dropped.
        }
    };

    /** Runs work off the main thread. Tasks handed in once the plugin is disabled are dropped. */
    private final Executor background = task -> {
        try {
            // Runs the task on a scheduler worker thread, used for sends that should not hold up
            // the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(this, task);
        } catch (IllegalPluginAccessException plugin_disabled) {
            // The plugin is disabled; the task is dropped.
        }
    };

    /**
     * These five fields are assigned only after Web.start succeeds, so they stay null whenever the
     * dashboard is off or failed to start.
     */
    private Store store;
    private LocalHub hub;
    private LocalSettings localSettings;
    private LocalPunishments localPunishments;
    private LocalAlerts localAlerts;
    private Web web;
    /**
     * Filled once in enableFeatures and read by applySettings to decide which other ban plugins to
     * warn about.
     */
    private final Set<String> installed = new HashSet<>();
    /**
     * Starts as null, so the first settings message always counts as a change of ban provider and
     * can log warnings.
     */
    private final AtomicReference<String> warnedBanProvider = new AtomicReference<>();

    /** Texts for the ban and punishment screens, updated from the settings. */
    private volatile Screens.Text screenText =
            Screens.Text.DEFAULT;

    private CommandWatcher commandWatcher;
    /**
     * Starts true because enableFeatures registers the command watcher straight away, and
     * applySwitches only acts when a switch differs from this value.
     */
    private boolean commandLogOn = true;

    /**
     * Starts true for the same reason: the mute listener is registered in enableFeatures.
     */
    private boolean mutesOn = true;

    /**
     * These two start false because tickEvents and chatEvents are not registered until a settings
     * message turns them on.
     */
    private boolean profilerOn;
    private boolean chatLogOn;
    private ChatLog chatLog;
    private ChatEvents chatEvents;
    private TickProfiler profiler;
    private TickEvents tickEvents;
    private final PaperServer paperServer = new PaperServer();

    private MuteListener muteListener;

    /**
     * Kept so onDisable can cancel the per-second task.
     */
    private BukkitTask samplerTask;

    @Override
    public void onEnable() {
        PluginConfig config;
        try {
            config = PluginConfig.load(this);
        } catch (IllegalArgumentException badconfig) {
            // The method returns here without registering anything, so the plugin stays loaded but
            // inactive.
            getLogger().severe("Invalid Helmsman config: " + badconfig.getMessage());
            return;
        }

        // The instance id is passed to startWeb and becomes the serverId given to the alerts, chat
        // and every route.
        final UUID instanceId = InstanceId.load(getDataFolder().toPath(), getLogger());

        // The web server is the only way to reach the dashboard, so if it is off there is
        // nothing to listen to.
        CommandExecutor executor =
                new CommandExecutor(() -> screenText);
        // startWeb sets hub only on full success, so a null hub covers web.enabled off, a database
        // that won't open, unreadable settings and a server that fails to start.
        startWeb(config.web(), instanceId, executor);
        if (hub == null) {
            getLogger()
                    .warning("Helmsman has nothing to do: the dashboard web server is not running.");
            return;
        }

        PlayerTracker players = new PlayerTracker(hub);
        getServer().getPluginManager().registerEvents(players, this);

        // The ban screen listener needs Paper's login validation event.
        if (hasClass(
                "io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent")) {
            getServer()
                    .getPluginManager()
                    .registerEvents(new BanScreenListener(() -> screenText), this);
        }

        // Created even while off; it is started only when applySwitches sees the lag profiler
        // switch turned on.
        profiler = new TickProfiler(getLogger());
        tickEvents = new TickEvents(profiler);

        MetricSampler sampler =
                new MetricSampler(hub, profiler, paperServer);

        // Must run before enableCommand: the settings handler registered there reaches
        // commandWatcher, muteListener and chatEvents, so they must already exist.
        enableFeatures(config);

        HelmsmanCommand helmsman = enableCommand(players, sampler);
        WebCommand webCommand =
                new WebCommand(web, config.web().publicUrl(), mainThread, background);
        registerCommand(
            "helmsman",
            "Helmsman: sign in to the dashboard, mute, unmute or warn",
            List.of("hm"),
            new PaperHelmsmanCommand(helmsman, webCommand));

        // Runs on the main thread, first after one second and then every 20 ticks, so the vanish
        // check and the chat log flush happen about once a second.
        samplerTask =
                Bukkit.getScheduler()
                        .runTaskTimer(
                                this,
                                () -> {
                                    sampler.run();
                                    players.checkVanish();
                                    // chatLog is set to null in onDisable.
                                    if (chatLog != null) {
                                        chatLog.flush();
                                    }
                                },
                                TICKS_PER_SECOND,
                                TICKS_PER_SECOND);

        // Sends the players already online.
        players.sendSnapshot();
    }

    // Command logging, mutes, warnings, alt checks and chat logging.
    private void enableFeatures(PluginConfig config) {
        // Names of the installed plugins, for the ban provider warning.
        for (Plugin p : getServer().getPluginManager().getPlugins()) {
            // Taken once at enable, so plugins loaded later are not seen by the ban provider
            // warning.
            installed.add(p.getName());
        }

        // The config lists add to the built-in defaults rather than replacing them, and Set.copyOf
        // hands the watcher unmodifiable sets.
        Set<String> excluded = new HashSet<>(CommandFilter.DEFAULT_EXCLUDED);
        excluded.addAll(config.commandLogExclude());
        Set<String> fullArgs = new HashSet<>(CommandFilter.DEFAULT_FULL_ARGS);
        fullArgs.addAll(config.commandLogFullArgs());
        this.commandWatcher =
                new CommandWatcher(mainThread, hub, Set.copyOf(excluded), Set.copyOf(fullArgs));
        getServer().getPluginManager().registerEvents(commandWatcher, this);

        // One list is shared by the mute listener and the "mutes.list" handler, so every
        // replacement is seen by the listener that enforces it.
        PunishmentList mutes = new PunishmentList();
        muteListener =
                new MuteListener(mutes, mainThread);
        getServer().getPluginManager().registerEvents(muteListener, this);
        AtomicBoolean firstMuteList = new AtomicBoolean(true);
        hub.on(
                "mutes.list",
                data -> {
                    // Each message replaces the whole list. This runs on the thread that delivers
                    // hub messages, and only the player notices move to the main thread.
                    PunishmentList.Change change = mutes.replace(Messages.mutes(data), System.currentTimeMillis());
                    if (firstMuteList.getAndSet(false)) {
                        // The first list is the starting state, not a change to announce.
                        return;
                    }
                    mainThread.execute(() -> tellMuteChange(change));
                });

        hub.on(
                "warn.notify",
                data -> {
                    Messages.Warning warning = Messages.warning(data);
                    mainThread.execute(
                            () -> {
                                // Bukkit lookups run on the main thread, and a player who is
                                // offline by then gets no warning.
                                Player player = Bukkit.getPlayer(warning.player());
                                if (player != null) {
                                    player.sendMessage(PunishMessages.warning(warning.actor(), warning.reason()));
                                }
                            });
                });

        hub.on(
                "alts.check",
                data -> {
                    Messages.AltsCheck check = Messages.altsCheck(data);
                    mainThread.execute(
                            () -> {
                                // Which of the accounts are banned on this server.
                                List<UUID> banned = BanCheck.onServer(check.accounts());
                                hub.send(
                                        "alts.banned",
                                        () -> Messages.altsBanned(check.player(), banned));
                            });
                });

        // Gives the lambda a fixed reference to this listener instead of reading the field each
        // time it runs.
        MuteListener stops = muteListener;
        this.chatLog =
                new ChatLog(hub, (uuid) -> stops.stoppedChat(uuid, System.currentTimeMillis()));
        // Only created here; applySwitches registers it once the chat log switch is turned on.
        this.chatEvents = new ChatEvents(chatLog);
    }

    // The dashboard command, and everything it controls.
    private HelmsmanCommand enableCommand(PlayerTracker players, MetricSampler sampler) {
        // Every settings message, whatever its source, goes through applySettings.
        hub.on("settings", data -> applySettings(Messages.features(data), players, sampler));

        HelmsmanCommand helmsman =
                new HelmsmanCommand(
                        hub,
                        PaperHelmsmanCommand::find);
        hub.on(
                "punish.result",
                data -> {
                    Messages.PunishResult result = Messages.punishResult(data);
                    // The result arrives from the hub, and the command reacts to it on the main
                    // thread.
                    mainThread.execute(() -> helmsman.onPunishResult(result));
                });

        // Brings the saved settings and the plugin list around to the rest of the plugin.
        localSettings.resend();
        // The plugin list is built once at enable and sent to the hub.
        List<Messages.PluginInfo> plugins = MetricSampler.installed(paperServer.plugins());
        hub.send("server.plugins", () -> Messages.serverPlugins(plugins));

        // Resends the stored mutes off the main thread.
        background.execute(localPunishments::resendMutes);

        return helmsman;
    }

    // One set of switches decides what the plugin does, wherever the settings came from.
    private void applySettings(
                               Messages.Features f,
                               PlayerTracker players,
                               MetricSampler sampler) {
        // The language, screen texts, lag details, IP sending and mute commands take effect at
        // once on the calling thread, while listener changes wait for the main thread.
        Lang.set(f.language());
        this.screenText =
                new Screens.Text(
                        f.screens(), f.serverName(), f.appeal());
        sampler.setLagDetails(f.lagDetails());
        players.setSendIp(f.sendIp());
        muteListener.setCommands(f.muteCommands());
        // Warns about other installed ban plugins only when the ban provider changes,
        // rather than again on every save.
        if (!f.banProvider().equals(warnedBanProvider.getAndSet(f.banProvider()))) {
            BanPlugins.toWarn(installed, f.banProvider())
                    .forEach(name -> getLogger().warning(BanPlugins.warning(name)));
        }
        mainThread.execute(() -> applySwitches(f));
    }

    /** The server list description as legacy section-coded text. */
    private static String legacyMotd() {
        // legacySection writes colours and styles as section-sign codes.
        return LegacyComponentSerializer.legacySection().serialize(Bukkit.getServer().motd());
    }

    /**
     * Opens the web server the dashboard is reached through.
     *
     * <p>On failure it logs why and leaves the dashboard off; the rest of the plugin is not
     * started either.
     */
    private void startWeb(WebSettings settings, UUID serverId, CommandExecutor executor) {
        // Returning here leaves hub null, and onEnable then stops the rest of the plugin.
        if (!settings.enabled()) {
            getLogger().info("The dashboard web server is off (web.enabled in config.yml).");
            return;
        }

        Store opened;
        try {
            // The database is a helmsman.db file inside the plugin's data folder.
            opened = Store.open(getDataFolder().toPath().resolve("helmsman.db"), getLogger());
        } catch (SQLException cantopen) {
            getLogger()
                    .severe(
                            "Dashboard web server not started: cannot open its database ("
                                    + cantopen.getMessage()
                                    + ").");
            return;
        }

        ServerInfo info =
                ServerInfo.of(
                        legacyMotd(), Bukkit.getMinecraftVersion(), getPluginMeta().getVersion());
        LocalHub localHub = new LocalHub(opened, getLogger(), info, KEEP_DAYS);
        LocalSettings saved;
        PlayerRecords records;
        LocalAlerts alerts;
        try {
            // Settings are loaded first because the records and the alerts both take them.
            saved = LocalSettings.load(opened, localHub, getLogger());
            records = PlayerRecords.load(opened, localHub, saved);
            alerts = LocalAlerts.load(localHub, opened, saved, serverId, settings.publicUrl());
        } catch (SQLException cantread) {
            getLogger()
                    .severe(
                            "Dashboard web server not started: cannot read its settings ("
                                    + cantread.getMessage()
                                    + ").");
            // The hub is closed before the store it was built on.
            localHub.close();
            opened.close();
            return;
        }

        // A command's result becomes null when it succeeds and its error text when it fails.
        CommandRunner runner =
                CommandRunner.onThread(
                        mainThread,
                        (cmd) -> {
                                CommandExecutor.Result result = run(executor, cmd);
                            return result.ok() ? null : result.error();
                        },
                        COMMAND_TIMEOUT_MILLIS);
        LocalPunishments punished =
                new LocalPunishments(opened, localHub, saved, runner);
        // Each listen call runs before Web.start, so the hub handlers are in place when the server
        // starts.
        punished.listen();
        records.listen();
        LocalChat chat =
                new LocalChat(
                        localHub, opened, saved, serverId);
        chat.listen();
        new LocalCommandLog(localHub, opened).listen();
        alerts.listen();
        // Web.start receives these routes in the order given here.
        List<WebFeature> features =
            List.of(
                new OverviewRoutes(
                    localHub,
                    opened,
                    saved,
                    runner,
                    records::name,
                    serverId),
                new StaffRoutes(
                    localHub, opened, serverId),
                new ExportRoutes(localHub, opened, serverId),
                alerts,
                chat,
                new SettingsRoutes(
                    localHub,
                    opened,
                    saved,
                    serverId),
                new PunishRoutes(
                    records::name,
                    punished,
                    serverId),
                new PlayerRoutes(
                    localHub,
                    opened,
                    saved,
                    serverId));

        // The fields are set only once the server has started, so a failed start leaves none behind.
        try {
            // RuntimeException is caught too, so any startup failure takes the same cleanup path.
            this.web = Web.start(settings.server(), opened, getLogger(), features);
        } catch (IOException | GeneralSecurityException | RuntimeException wontstart) {
            getLogger().severe("Dashboard web server not started: " + wontstart.getMessage());
            // Things are closed in reverse order of opening: alerts, then hub, then store.
            alerts.close();
            localHub.close();
            opened.close();
            return;
        }

        this.store = opened;
        this.hub = localHub;
        this.localSettings = saved;
        this.localPunishments = punished;
        this.localAlerts = alerts;

        // A null public URL falls back to the port in the log line and counts as plain HTTP in the
        // check below.
        String publicUrl = settings.publicUrl();
        getLogger()
                .info(
                        "Dashboard: "
                                + (publicUrl != null
                                        ? publicUrl
                                        : "port " + web.port() + " on this server's address")
                                + ". To sign in, type /helmsman login in game,"
                                + " or helmsman login here in the console.");
        // Sign-ins cross this connection, so warn when it is unencrypted.
        if (!web.https() && (publicUrl == null || publicUrl.startsWith("http:"))) {
            getLogger()
                    .warning(
                            "The dashboard uses plain HTTP, so sign-ins and dashboard data travel"
                                + " unencrypted. See the setup guide to add HTTPS.");
        }
    }

    /** Runs a dashboard command, treating a backend that throws as a refused one. */
    private CommandExecutor.Result run(CommandExecutor executor, Command cmd) {
        try {
            return executor.execute(cmd);
        } catch (RuntimeException oops) {
            getLogger().warning("Dashboard command " + cmd.id() + " failed: " + oops);
            // The failure reaches CommandRunner as the error text "internal_error" instead of an
            // exception.
            return new CommandExecutor.Result(false, "internal_error");
        }
    }

    /** Tells each player what their mute state just became. */
    private void tellMuteChange(PunishmentList.Change change) {
        // Mutes are still tracked while enforcement is off; the players are just not told.
        if (!mutesOn) {
            return;
        }

        // One timestamp serves every message in this change, so all the newly muted players see
        // times worked out from the same moment.
        long now = System.currentTimeMillis();
        // Players who are offline are skipped, so they get no notice of mutes that started or
        // ended.
        change.started()
                .forEach(
                        (uuid, mute) -> {
                            Player player = Bukkit.getPlayer(uuid);
                            if (player != null) {
                                player.sendMessage(PunishMessages.started(mute, now));
                            }
                        });
        for (UUID uuid : change.ended()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.sendMessage(PunishMessages.ended());
            }
        }
    }

    /** Registers or unregisters the feature listeners to match the switches. */
    private void applySwitches(Messages.Features f) {
        // Each block acts only when a switch differs from its tracked state, so resending the same
        // settings changes nothing.
        if (f.commandLog() != commandLogOn) {
            commandLogOn = f.commandLog();
            if (commandLogOn) {
                getServer().getPluginManager().registerEvents(commandWatcher, this);
            } else {
                // Buffered commands are flushed before the watcher stops listening, so nothing it
                // already caught is lost.
                commandWatcher.flush();
                HandlerList.unregisterAll(commandWatcher);
            }
        }
        if (f.enforceMutes() != mutesOn) {
            mutesOn = f.enforceMutes();
            if (mutesOn) {
                getServer().getPluginManager().registerEvents(muteListener, this);
            } else {
                HandlerList.unregisterAll(muteListener);
            }
        }
        if (f.chatLog() != chatLogOn) {
            chatLogOn = f.chatLog();
            if (chatLogOn) {
                getServer().getPluginManager().registerEvents(chatEvents, this);
            } else {
                HandlerList.unregisterAll(chatEvents);
                // The flush comes after unregistering, so no chat event can be added once the
                // flush has run.
                chatLog.flush();
            }
        }
        if (f.lagProfiler() != profilerOn) {
            profilerOn = f.lagProfiler();
            if (profilerOn) {
                // Events are registered before the profiler starts, and stopping undoes both in
                // the reverse order.
                getServer().getPluginManager().registerEvents(tickEvents, this);
                profiler.start();
            } else {
                HandlerList.unregisterAll(tickEvents);
                profiler.stop();
            }
        }
    }

    @Override
    public void onDisable() {
        if (samplerTask != null) {
            // The timer is cancelled first so it cannot run against the chat log after it has been
            // flushed and set to null.
            samplerTask.cancel();
            samplerTask = null;
        }
        // Removes every listener this plugin registered, including the ones applySwitches turned
        // on.
        HandlerList.unregisterAll(this);
        if (profiler != null) {
            profiler.stop();
            profiler = null;
        }
        if (chatLog != null) {
            chatLog.flush();
            chatLog = null;
        }
        if (commandWatcher != null) {
            commandWatcher.flush();
            commandWatcher = null;
        }
        if (web != null) {
            // The web server is closed before the hub and store below.
            web.close();
            web = null;
        }
        if (localAlerts != null) {
            localAlerts.close();
            localAlerts = null;
        }
        if (hub != null) {
            hub.close();
            hub = null;
        }
        if (store != null) {
            store.close();
            store = null;
        }
    }

    /** Whether a Paper feature is present, judged by its class. */
    private static boolean hasClass(String name) {
        try {
            // Passing false loads the class without running its static setup, which is enough to
            // tell if it is present.
            Class.forName(name, false, DashboardPlugin.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }
}
