// Stand-in for the game server: the few vanilla commands staff use on players (kick, ban, gamemode, tp, op), with their events.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import io.papermc.paper.ban.BanListType;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Matches players by exact name only, unlike vanilla commands, which also take selectors.
 */
final class Vanilla extends Command {
    private final StandInServer server;

    private Vanilla(StandInServer server, String name, List<String> aliases) {
        super(name, aliases);
        this.server = server;
    }

    /** Adds the commands under their names and aliases, each also as minecraft:name. */
    static void register(StandInServer server) {
        for (Vanilla c : List.of(new Vanilla(server, "kick", List.of()), new Vanilla(server, "ban", List.of()),
                new Vanilla(server, "gamemode", List.of()), new Vanilla(server, "tp", List.of("teleport")),
                new Vanilla(server, "op", List.of()))) {
            server.add("minecraft", c);
        }
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        int players = getName().equals("gamemode") || getName().equals("tp") ? 2 : 1;
        Player target = args.length == 0 ? null
                : server.getPlayerExact(args[Math.min(players, args.length) - 1]);
        if (target == null && getName().equals("gamemode") && args.length == 1 && sender instanceof Player self) {
            target = self;
        }
        if (target == null) {
            sender.sendMessage(Component.text(args.length == 0 ? "Usage: /" + label + " <player>" : "No player was found"));
            return false;
        }
        String rest = String.join(" ", Arrays.copyOfRange(args, Math.min(players, args.length), args.length));
        String by = sender instanceof Player p ? p.getName() : "Server";
        switch (getName()) {
            case "kick" -> target.kick(Component.text(rest.isEmpty() ? "Kicked by an operator" : rest),
                    PlayerKickEvent.Cause.KICK_COMMAND);
            case "ban" -> {
                server.getBanList(BanListType.PROFILE).addBan(target.getPlayerProfile(), rest.isEmpty() ? null : rest, null, by);
                target.kick(Component.text("You are banned from this server."), PlayerKickEvent.Cause.BANNED);
            }
            case "gamemode" -> {
                GameMode mode = GameMode.valueOf(args[0].toUpperCase(Locale.ROOT));
                // The event fires but the game mode is never set, unlike vanilla gamemode, which
                // changes it.
                if (server.getPluginManager().fire(new PlayerGameModeChangeEvent(target, mode,
                        PlayerGameModeChangeEvent.Cause.COMMAND)).isCancelled()) {
                    return false;
                }
            }
            case "tp" -> {
                // tp <player> <destination>, or tp <destination> for the sender.
                Player moved = args.length > 1 ? server.getPlayerExact(args[0]) : sender instanceof Player p ? p : null;
                // Only the event fires and the player is never moved, unlike vanilla tp.
                if (moved == null || server.getPluginManager().fire(
                        new PlayerTeleportEvent(moved, PlayerTeleportEvent.TeleportCause.COMMAND)).isCancelled()) {
                    return false;
                }
            }
            // Op only sets a field here, while the real server adds the player to its operator
            // list.
            default -> ((StandInPlayer) target).op = true;
        }
        sender.sendMessage(Component.text(getName() + " " + String.join(" ", args) + ": done"));
        return true;
    }
}
