// Stand-in for the game server: one main thread ticking 20 times a second, the players, the commands and the plugin.
package standin;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.destroystokyo.paper.event.server.ServerTickStartEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.connection.PlayerLoginConnection;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.FormattedCommandAlias;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** The server, and the calls a host or a test makes on it: each waits until the server has done it. */
public final class StandInServer implements Server {

    /** What a plugin's constructor takes from the server (see JavaPlugin). */
    public record Pending(StandInServer server, File dataFolder, PluginMeta meta, ClassLoader loader, Logger logger) {}

    public static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    /**
     * A plugin.yml: name, version, main class, and of each declared permission its children (the
     * nodes it includes) and its default (true, false, op or not op).
     */
    record Meta(String name, String version, String main, Map<String, List<String>> children,
                Map<String, String> defaults) implements PluginMeta {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    private static final Handler CONSOLE_LOG = new StreamHandler(System.out, new Formatter() {
        @Override
        public String format(LogRecord r) {
            StringWriter trace = new StringWriter();
            if (r.getThrown() != null) {
                r.getThrown().printStackTrace(new PrintWriter(trace));
            }
            return "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + formatMessage(r) + System.lineSeparator() + trace;
        }
    }) {
        @Override
        public synchronized void publish(LogRecord r) {
            super.publish(r);
            flush();
        }
    };
    static final Logger LOG = logger("Server");

    private static final long TICK_NANOS = 50_000_000L;
    // 15 minutes of tick start times, plus one, for getTPS.
    private static final int STARTS = 18_001;

    private final Scheduler scheduler = new Scheduler(this);
    private final Events events = new Events(this);
    private final Bans bans = new Bans();
    private final Console console = new Console();
    private final World world = new StandInWorld("world");
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> children = new ConcurrentHashMap<>();
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final Queue<Runnable> work = new ConcurrentLinkedQueue<>();
    private final AtomicInteger slowTicks = new AtomicInteger();
    private volatile long slowMillis;
    private volatile boolean running = true;
    private final Thread main = Thread.ofPlatform().name("Server thread").unstarted(this::loop);

    // Tick statistics, written by the main thread only.
    private final long[] starts = new long[STARTS];
    private final long[] lengths = new long[100];
    private long ticks;
    private long lengthSum;
    private volatile double mspt;
    private volatile double[] tps = {20, 20, 20};

    private StandInServer() {
        Vanilla.register(this);
    }

    /** Starts the main thread; the server is then Bukkit's server. */
    public static StandInServer start() {
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        server.main.start();
        return server;
    }

    /** Loads plugin.yml from the loader, constructs its main class and enables it on the main thread. */
    public Plugin enable(ClassLoader loader, File dataFolder) {
        Meta meta = readMeta(loader);
        return onMain(() -> {
            children.putAll(meta.children());
            defaults.putAll(meta.defaults());
            PENDING.set(new Pending(this, dataFolder, meta, loader, logger(meta.name())));
            JavaPlugin plugin;
            try {
                plugin = (JavaPlugin) Class.forName(meta.main(), true, loader).getDeclaredConstructor().newInstance();
            } finally {
                PENDING.remove();
            }
            plugins.add(plugin);
            enabled.add(plugin);
            LOG.info("Enabling " + meta.name() + " v" + meta.version());
            try {
                plugin.onEnable();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error enabling " + meta.name(), t);
                disable(plugin);
            }
            return plugin;
        });
    }

    /** Runs a console command line: ServerCommandEvent, then the command unless cancelled. */
    public void console(String line) {
        onMain(() -> {
            ServerCommandEvent event = events.fire(new ServerCommandEvent(console, line));
            if (!event.isCancelled()) {
                dispatchCommand(console, event.getCommand());
            }
            return null;
        });
    }

    /** Runs a command line from a remote (RCON) console: RemoteServerCommandEvent, then the command unless cancelled. */
    public void rcon(String line) {
        RemoteConsoleCommandSender remote = new RemoteConsoleCommandSender() {
            @Override
            public void sendMessage(Component message) {
                System.out.println("to rcon: " + plain(message));
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
        onMain(() -> {
            if (!events.fire(new RemoteServerCommandEvent(remote, line)).isCancelled()) {
                dispatchCommand(remote, line);
            }
            return null;
        });
    }

    /**
     * A player connects: the login-validate event first (a banned profile starts with a kick
     * message), then, unless refused, PlayerJoinEvent. Returns the player, or null when refused.
     */
    public StandInPlayer join(String name, String address, boolean op, String... nodes) {
        return onMain(() -> {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            Profile profile = new Profile(id, name);
            BanEntry<PlayerProfile> ban = bans.getBanEntry(profile);
            PlayerLoginConnection connection = () -> profile;
            // Only this event and PlayerJoinEvent fire in this stub; Paper also fires other login
            // events, such as AsyncPlayerPreLoginEvent, before the join.
            PlayerConnectionValidateLoginEvent check =
                    events.fire(new PlayerConnectionValidateLoginEvent(connection, ban == null ? null : banMessage(ban)));
            if (check.getKickMessage() != null) {
                System.out.println(name + " was refused: " + plain(check.getKickMessage()));
                return null;
            }
            StandInPlayer player = new StandInPlayer(this, profile, new InetSocketAddress(address, 0), op, Set.copyOf(Arrays.asList(nodes)));
            online.put(key(name), player);
            known.put(key(name), player);
            System.out.println(name + " joined the game");
            events.fire(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void quit(String name) {
        onMain(() -> {
            leave(player(name));
            return null;
        });
    }

    /** Chats off the main thread: AsyncPlayerChatEvent when anyone listens to it, then AsyncChatEvent. */
    public void chat(String name, String text) {
        StandInPlayer player = player(name);
        Thread chat = Thread.ofPlatform().name("Async Chat Thread").start(() -> {
            boolean cancelled = events.has(AsyncPlayerChatEvent.class)
                    && events.fire(new AsyncPlayerChatEvent(player, text)).isCancelled();
            Set<Audience> viewers = new LinkedHashSet<>(online.values());
            viewers.add(console);
            AsyncChatEvent event = new AsyncChatEvent(player, viewers, Component.text(text));
            event.setCancelled(cancelled);
            events.fire(event);
            // The message is only printed here; no viewer, player or console, gets it through
            // sendMessage, unlike Paper, which sends the rendered message to each viewer.
            if (!event.isCancelled()) {
                System.out.println("<" + name + "> " + plain(event.message()));
            }
        });
        try {
            chat.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A player types a command line (a leading slash is added when missing). */
    public void playerCommand(String name, String line) {
        onMain(() -> {
            StandInPlayer player = player(name);
            PlayerCommandPreprocessEvent event =
                    events.fire(new PlayerCommandPreprocessEvent(player, line.startsWith("/") ? line : "/" + line));
            if (!event.isCancelled()) {
                dispatchCommand(player, event.getMessage().substring(1));
            }
            return null;
        });
    }

    /** A player presses Tab after a command line: the command's suggestions for its last word. */
    public List<String> complete(String name, String line) {
        return onMain(() -> {
            String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
            return commands.get(key(words[0])) instanceof PluginCommand command
                    ? List.copyOf(command.suggest(player(name), Arrays.copyOfRange(words, 1, words.length)))
                    : List.of();
        });
    }

    /** The main thread sleeps this long in each of the next count ticks. */
    public void slowTicks(long millis, int count) {
        slowMillis = millis;
        slowTicks.set(count);
    }

    /** Sets the player's "vanished" metadata. */
    public void vanish(String name, boolean vanished) {
        player(name).vanished = vanished;
    }

    /** Disables the plugins on the main thread, then ends the main thread. */
    public void stop() {
        onMain(() -> {
            // Plugins are disabled in load order here; Bukkit disables them in reverse load order.
            plugins.forEach(this::disable);
            running = false;
            return null;
        });
        try {
            main.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
    }

    /** An online player; throws when no such player is online. */
    public StandInPlayer player(String name) {
        StandInPlayer player = online.get(key(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Registers a plugin command under its label and aliases, each also as plugin:label. */
    public void registerCommand(Plugin plugin, String label, Collection<String> aliases, BasicCommand command) {
        add(plugin.getName(), new PluginCommand(label, List.copyOf(aliases), plugin, command));
    }

    /** Adds a command under its name and aliases, each also as namespace:name; a bare name taken first stays. */
    void add(String namespace, Command command) {
        List<String> names = new ArrayList<>(command.getAliases());
        names.add(0, command.getName());
        for (String name : names) {
            commands.putIfAbsent(key(name), command);
            commands.put(key(namespace) + ":" + key(name), command);
        }
    }

    /** Adds an alias as the server's commands.yml does: it runs the given line, $1, $2... taking its arguments. */
    public void alias(String name, String line) {
        add("bukkit", new FormattedCommandAlias(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                String run = line;
                // Only plain $n is replaced, highest first so that $1 does not replace the start
                // of $10; Bukkit's forms such as $2- and $$1 are not understood here, and a $n
                // with no argument stays in the line.
                for (int i = args.length; i > 0; i--) {
                    run = run.replace("$" + i, args[i - 1]);
                }
                return dispatchCommand(sender, run);
            }
        });
    }

    /** Fires PlayerKickEvent; unless cancelled the player leaves. */
    void kick(StandInPlayer player, Component reason, PlayerKickEvent.Cause cause) {
        if (events.fire(new PlayerKickEvent(player, cause)).isCancelled()) {
            return;
        }
        System.out.println(player.getName() + " was kicked: " + plain(reason));
        leave(player);
    }

    boolean isEnabled(Plugin plugin) {
        return enabled.contains(plugin);
    }

    Plugin[] plugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /**
     * Whether the held nodes and the declared nodes whose default grants them to this player, with
     * their children, include the node. A node nobody declared is granted to ops.
     */
    boolean permits(Set<String> held, boolean op, String node) {
        Deque<String> todo = new ArrayDeque<>(held);
        defaults.forEach((declared, by) -> {
            if (by.equals("true") || by.equals(op ? "op" : "not op")) {
                todo.add(declared);
            }
        });
        Set<String> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            String next = todo.pop();
            if (next.equals(node)) {
                return true;
            }
            if (seen.add(next)) {
                todo.addAll(children.getOrDefault(next, List.of()));
            }
        }
        return op && !defaults.containsKey(node);
    }

    /** Plain text, with the address of each link appended in angle brackets. */
    static String plain(Component message) {
        StringBuilder links = new StringBuilder();
        addLinks(message, links);
        return PlainTextComponentSerializer.plainText().serialize(message) + links;
    }

    private static void addLinks(Component component, StringBuilder links) {
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL) {
            links.append(" <").append(click.value()).append('>');
        }
        component.children().forEach(child -> addLinks(child, links));
    }

    static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        if (logger.getHandlers().length == 0) {
            logger.setUseParentHandlers(false);
            logger.addHandler(CONSOLE_LOG);
        }
        return logger;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            events.fire(new ServerTickStartEvent());
            for (Runnable task; (task = work.poll()) != null; ) {
                task.run();
            }
            scheduler.tick();
            if (slowTicks.get() > 0) {
                slowTicks.decrementAndGet();
                pause(System.nanoTime() + slowMillis * 1_000_000L);
            }
            events.fire(new ServerTickEndEvent());
            measure(start, System.nanoTime() - start);
            next = Math.max(next + TICK_NANOS, System.nanoTime());
            pause(next);
        }
    }

    private void measure(long start, long length) {
        int slot = (int) (ticks % lengths.length);
        lengthSum += length - lengths[slot];
        lengths[slot] = length;
        starts[(int) (ticks % STARTS)] = start;
        ticks++;
        mspt = lengthSum / (double) Math.min(ticks, lengths.length) / 1_000_000.0;
        tps = new double[] {rate(1_200), rate(6_000), rate(18_000)};
    }

    // Ticks a second over the last n ticks (fewer at first), at most 20.
    private double rate(int n) {
        long k = Math.min(n, ticks - 1);
        if (k <= 0) {
            return 20;
        }
        long last = starts[(int) ((ticks - 1) % STARTS)];
        long first = starts[(int) ((ticks - 1 - k) % STARTS)];
        return Math.min(20, k * 1e9 / (last - first));
    }

    private static void pause(long until) {
        for (long left; (left = until - System.nanoTime()) > 0; ) {
            LockSupport.parkNanos(left);
        }
    }

    /** Runs the call on the main thread (at once when already on it) and waits for it. */
    private <T> T onMain(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        if (Thread.currentThread() == main) {
            task.run();
        } else {
            work.add(task);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error r) {
                throw r;
            }
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        LOG.info("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error disabling " + plugin.getName(), t);
        }
        scheduler.cancel(plugin);
        events.unregister(plugin);
    }

    private void leave(StandInPlayer player) {
        // The player is removed before PlayerQuitEvent here, so quit handlers no longer find them
        // online; the game server still lists the player while that event runs.
        online.remove(key(player.getName()));
        System.out.println(player.getName() + " left the game");
        events.fire(new PlayerQuitEvent(player));
    }

    private static Component banMessage(BanEntry<PlayerProfile> ban) {
        return Component.text("You are banned from this server."
                + (ban.getReason() == null ? "" : "\nReason: " + ban.getReason())
                + (ban.getExpiration() == null ? "" : "\nYour ban will be removed on " + ban.getExpiration()));
    }

    private static Meta readMeta(ClassLoader loader) {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("no plugin.yml in " + loader);
            }
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, List<String>> children = new HashMap<>();
        Map<String, String> defaults = new HashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, declared) -> {
                Map<?, ?> d = declared instanceof Map<?, ?> m ? m : Map.of();
                defaults.put(node.toString(), String.valueOf(d.containsKey("default") ? d.get("default") : "op"));
                if (d.get("children") instanceof Map<?, ?> c) {
                    // Children set to false are dropped here; Bukkit instead denies those nodes to
                    // whoever holds the parent.
                    children.put(node.toString(), c.entrySet().stream()
                            .filter(e -> Boolean.TRUE.equals(e.getValue()))
                            .map(e -> e.getKey().toString())
                            .toList());
                }
            });
        }
        return new Meta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")), children, defaults);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    // The Server interface.

    @Override
    public Component motd() {
        // A fixed text in this stub; the game server reads its motd from server.properties.
        return Component.text("A stand-in server");
    }

    @Override
    public Events getPluginManager() {
        return events;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return online.get(key(name));
    }

    @Override
    public StandInPlayer getOfflinePlayerIfCached(String name) {
        // Only players who joined since start are found here; the game server also remembers
        // players from earlier runs in its user cache.
        return known.get(key(name));
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public String getMinecraftVersion() {
        return "1.21.8";
    }

    @Override
    @SuppressWarnings("unchecked")
    public <B extends BanList<E>, E> B getBanList(BanListType<B> type) {
        // The type is ignored: every type, IP included, gets the profile ban list in this stub.
        return (B) bans;
    }

    @Override
    public PlayerProfile createProfile(UUID id, String name) {
        return new Profile(id, name);
    }

    @Override
    public int getMaxPlayers() {
        // Fixed in this stub, as are the view and simulation distances below; the game server
        // reads all three from server.properties.
        return 20;
    }

    @Override
    public double getAverageTickTime() {
        return mspt;
    }

    @Override
    public double[] getTPS() {
        return tps.clone();
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public int getViewDistance() {
        return 10;
    }

    @Override
    public int getSimulationDistance() {
        return 10;
    }

    @Override
    public CommandMap getCommandMap() {
        return label -> commands.get(key(label));
    }

    /** Runs a registered command; an unknown one tells the sender and returns false. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        // No main-thread check is made here; Paper throws IllegalStateException when a command is
        // dispatched off the main thread.
        String[] words = line.strip().split("\\s+");
        Command command = commands.get(key(words[0]));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Command " + line + " failed", e);
            sender.sendMessage(Component.text("An internal error occurred while running this command."));
            return false;
        }
    }

    @Override
    public Console getConsoleSender() {
        return console;
    }
}
