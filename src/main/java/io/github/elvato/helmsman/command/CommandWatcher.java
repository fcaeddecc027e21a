package io.github.elvato.helmsman.command;

import io.github.elvato.helmsman.auth.Role;
import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.net.Sender;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.FormattedCommandAlias;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Reports sensitive actions as they happen: commands run by staff players,
 * from the console or over RCON, command kicks, gamemode changes and command
 * teleports. Everything is handed to a {@link CommandReporter}.
 */
public final class CommandWatcher implements Listener {

    /**
     * The staff test accepts holders of the viewer web node, built from Role.VIEWER.wire(), so it
     * follows whatever that value is.
     */
    private static final String DASHBOARD_PERMISSION = "helmsman.web." + Role.VIEWER.wire();

    private final CommandReporter reporter;

    public CommandWatcher(final Executor mainThread, final Sender connection,
                          final Set<String> excluded, final Set<String> fullArgs) {
        this.reporter = new CommandReporter(mainThread, connection, excluded, fullArgs);
    }

    /** Also reports cancelled commands, marked as blocked. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(final PlayerCommandPreprocessEvent event) {
        final var player = event.getPlayer();
        // Non-staff players are skipped entirely, whether or not their command was cancelled.
        if (!isStaff(player)) return;
        // MONITOR priority runs after other listeners, so isCancelled reflects their final
        // decision and marks the command as blocked.
        watch("player", player.getUniqueId(), player.getName(), player.isOp(),
                event.getMessage(), event.isCancelled());
    }

    /** RCON commands go through the same handler; the sender type tells them apart. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemoteCommand(final RemoteServerCommandEvent event) {
        // The remote event has its own handler list in Bukkit, so this listener forwards it by
        // hand to the shared handler.
        onServerCommand(event);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(final ServerCommandEvent event) {
        final CommandSender sender = event.getSender();
        // Any other sender type maps to null and is not reported.
        final String source = sender instanceof RemoteConsoleCommandSender ? "rcon"
                : sender instanceof ConsoleCommandSender ? "console" : null;
        // Console and RCON have no uuid or name and are never reported as op.
        if (source != null) watch(source, null, null, false, event.getCommand(), event.isCancelled());
    }

    /*
     * PlayerKickEvent.Cause values are matched by name. Only these causes
     * report the kick as done by a command.
     */
    private static final Set<String> COMMAND_KICKS =
            Set.of("KICKED", "KICK_COMMAND", "PLUGIN", "BANNED", "IP_BANNED", "WHITELIST");

    /**
     * Causes are compared by name, so a constant absent from the running server's enum simply
     * never matches instead of failing.
     */
    static boolean kickFromCommand(final String cause) {
        return COMMAND_KICKS.contains(cause);
    }

    /** {@code ignoreCancelled}: a cancelled kick took no effect. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(final PlayerKickEvent event) {
        if (kickFromCommand(event.getCause().name())) {
            // Kicks are reported for every player, staff or not, with no detail.
            effect("kick", event.getPlayer(), null);
        }
    }

    /**
     * {@code ignoreCancelled}: a cancelled gamemode change took no effect.
     * Command changes are reported as effects; changes through the gamemode
     * switcher (matched by cause name) are reported for staff only.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(final PlayerGameModeChangeEvent event) {
        // Lowercased with Locale.ROOT so the result does not depend on the server locale, e.g.
        // CREATIVE becomes "creative".
        final String mode = event.getNewGameMode().name().toLowerCase(Locale.ROOT);
        if (event.getCause() == PlayerGameModeChangeEvent.Cause.COMMAND) {
            effect("gamemode", event.getPlayer(), mode);
        } else if (event.getCause().name().equals("GAMEMODE_SWITCHER")) {
            final var player = event.getPlayer();
            if (isStaff(player)) {
                reporter.gameModeSwitched(player.getUniqueId(), player.getName(), player.isOp(), mode);
            }
        }
    }

    /**
     * {@code ignoreCancelled}: a cancelled teleport took no effect. Only
     * {@link PlayerTeleportEvent.TeleportCause#COMMAND} is reported.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event) {
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND) {
            effect("teleport", event.getPlayer(), null);
        }
    }

    private static boolean isStaff(final Player p) {
        return p.isOp() || p.hasPermission(DASHBOARD_PERMISSION);
    }

    private void watch(final String source, final UUID uuid, final String name, final boolean op,
                       final String line, final boolean blocked) {
        // getCommand returns null for an unknown label; the report then carries no name, no
        // aliases and a false plugin flag.
        final var command = Bukkit.getCommandMap().getCommand(CommandFilter.lookupLabel(line));
        // Formatted aliases are reported under their own name, without a resolved command.
        final org.bukkit.command.Command registered = command instanceof FormattedCommandAlias ? null : command;
        // A null registered fails the instanceof check, so unresolved commands never count as
        // plugin commands.
        reporter.watch(source, uuid, name, op, line, blocked,
                command == null ? null : command.getName(),
                registered == null ? List.of() : registered.getAliases(),
                registered instanceof PluginIdentifiableCommand);
    }

    /** See {@link CommandReporter#queue}. */
    void queue(final Messages.ObservedCommand command) {
        reporter.queue(command);
    }

    private void effect(final String kind, final Player target, final String detail) {
        reporter.effect(kind, target.getUniqueId(), target.getName(), detail);
    }

    /** Flushes pending reports. */
    public void flush() {
        reporter.flush();
    }
}
