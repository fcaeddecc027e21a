/*
 * Mounts /helmsman as a Paper Brigadier command. execute wraps the Bukkit sender in an Asker
 * record that serves both command cores, then sends "login" and "web" first arguments to
 * WebCommand and everything else, including no arguments, to HelmsmanCommand. suggest offers
 * choices for the current argument position, filtered by a case-insensitive prefix. find resolves
 * typed names for the punishment core, checking online players before the server's offline cache.
 */
package io.github.elvato.helmsman.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * The Paper mount of {@code /helmsman}: dashboard subcommands go to
 * {@link WebCommand}, everything else to {@link HelmsmanCommand}.
 */
@SuppressWarnings("UnstableApiUsage") // Paper's Brigadier command API is marked unstable upstream
public final class PaperHelmsmanCommand implements BasicCommand {

    /** The permission node of the web's moderator role. */
    static final String MODERATOR = "helmsman.web.moderator";

    private final HelmsmanCommand command;
    private final WebCommand web;

    public PaperHelmsmanCommand(final HelmsmanCommand command, final WebCommand web) {
        this.command = command;
        this.web = web;
    }

    /** A player this Paper server knows: online, or known to the server before. */
    public static HelmsmanCommand.Known find(final String name) {
        final Player online = Bukkit.getPlayerExact(name);
        // An exact online match wins; otherwise only a cached offline player counts. When neither
        // exists, null makes HelmsmanCommand reply with its no-player message.
        final OfflinePlayer offline = online != null ? online : Bukkit.getOfflinePlayerIfCached(name);
        return offline == null ? null : new HelmsmanCommand.Known(offline.getUniqueId(), offline.getName());
    }

    @Override
    public void execute(final CommandSourceStack source, final String[] args) {
        final var asker = new Asker(source.getSender());
        // With no arguments this falls to HelmsmanCommand, which answers with its local usage
        // text.
        if (args.length > 0 && WebCommand.handles(args[0])) {
            web.execute(asker, args);
        } else {
            command.execute(asker, args);
        }
    }

    /** Adapts a Bukkit command sender to both command cores. */
    private record Asker(CommandSender sender)
            implements HelmsmanCommand.Sender, WebCommand.Asker {

        /**
         * Null for any sender that is not a player, so playerId, playerName and joinedHost all
         * return null for the console.
         */
        private Player player() {
            return sender instanceof Player p ? p : null;
        }

        @Override
        public void tell(final Component message) {
            sender.sendMessage(message);
        }

        @Override
        public UUID playerId() {
            return player() == null ? null : player().getUniqueId();
        }

        @Override
        public String playerName() {
            return player() == null ? null : player().getName();
        }

        @Override
        public boolean isConsole() {
            // A non-player sender that is not the console has a null playerId and false here, so
            // both punish and login refuse it.
            return sender instanceof ConsoleCommandSender;
        }

        @Override
        public boolean isModerator() {
            return sender.hasPermission(MODERATOR);
        }

        @Override
        public boolean hasPermission(final String permission) {
            return sender.hasPermission(permission);
        }

        @Override
        public String joinedHost() {
            // getHostString gives the host as the player typed it, without a reverse lookup;
            // WebCommand.address builds the link from it.
            final InetSocketAddress host = player() == null ? null : player().getVirtualHost();
            return host == null ? null : host.getHostString();
        }
    }

    @Override
    public Collection<String> suggest(final CommandSourceStack source, final String[] args) {
        // The last argument is the one being typed, and an empty prefix matches every choice. For
        // example, args ["mu"] keeps only "mute" from the first-level list.
        final String typed = args.length == 0 ? "" : args[args.length - 1];
        return choices(args).stream()
                .filter(s -> s.regionMatches(true, 0, typed, 0, typed.length()))
                .toList();
    }

    private static List<String> choices(final String[] args) {
        if (args.length <= 1) {
            return List.of("login", "web", "mute", "unmute", "warn");
        }
        // Position three lists online names whatever the second word is; execute still requires
        // "revoke" there.
        if (args[0].equalsIgnoreCase("web")) {
            return args.length == 2
                    ? List.of("revoke")
                    : args.length == 3
                    ? Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()
                    : List.of();
        }
        if (!PunishArgs.isPunish(args[0])) return List.of();
        if (args.length == 2) {
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        }
        // Presets for mute only. Each one passes PunishArgs.minutes or isPermanent; for example,
        // "1d" becomes 1440 minutes.
        return args.length == 3 && args[0].equalsIgnoreCase("mute")
                ? List.of("30m", "1h", "1d", "7d", "perm")
                : List.of();
    }
}
