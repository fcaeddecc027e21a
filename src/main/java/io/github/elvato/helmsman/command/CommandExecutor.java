/*
 * Carries out one panel Command and returns ok or an error code. execute sends provider commands
 * to byProvider, which checks that the provider's plugin is enabled, builds a console line through
 * ProviderCommands and dispatches it. Other commands are routed by action to kick, ban or unban,
 * which work on online players and the profile ban list. The kick and ban screens are built from
 * the Screens.Text that the supplier returns at that moment.
 */
package io.github.elvato.helmsman.command;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.github.elvato.helmsman.screen.Screens;
import io.papermc.paper.ban.BanListType;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;

/**
 * Performs a moderation command and reports the outcome.
 *
 * <p>
 * The default lane is the platform API (ban list, kick). Provider commands are the exception: they are dispatched as console
 * commands to the provider's own plugin.
 */
public final class CommandExecutor {

    /** The outcome of one command: ok, or an error code. */
    public record Result(boolean ok, String error) {

        static Result success() {
            return new Result(true, null);
        }

        static Result failure(String error) {
            return new Result(false, error);
        }
    }

    /**
     * The supplier is read at each kick or ban rather than once here, so the current screen text
     * is always used.
     */
    private final Supplier<Screens.Text> screenText;

    public CommandExecutor(Supplier<Screens.Text> screenText) {
        this.screenText = screenText;
    }

    public Result execute(Command cmd) {
        if (cmd.provider() != null) {
            return byProvider(cmd);
        }
        return switch (cmd.action()) {
            case "kick" -> kick(cmd);
            case "ban" -> ban(cmd);
            case "unban" -> unban(cmd);
            // Matching is exact, so an action such as "Kick" fails with unknown_action.
            default -> Result.failure("unknown_action");
        };
    }

    private Result byProvider(Command cmd) {
        // The provider's plugin must be enabled before any line is built; otherwise the result is
        // provider_missing.
        if (!Bukkit.getPluginManager().isPluginEnabled(ProviderCommands.PLUGINS.get(cmd.provider()))) {
            return Result.failure("provider_missing");
        }
        final String line = ProviderCommands.build(cmd.provider(), cmd.action(), cmd.targetName(), cmd.durationMinutes(),
                cmd.reason(), cmd.actor());
        // A null line means ProviderCommands has no form for this provider and action.
        if (line == null) {
            return Result.failure("unsupported");
        }
        // The boolean from dispatchCommand alone decides the outcome.
        return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line) ? Result.success() : Result.failure("provider_failed");
    }

    private Result kick(Command cmd) {
        final Player player = Bukkit.getPlayer(cmd.target());
        if (player == null) {
            return Result.failure("player_offline");
        }
        player.kick(Screens.kick(screenText.get(), cmd.actor(), cmd.reason()), PlayerKickEvent.Cause.PLUGIN);
        return Result.success();
    }

    private Result ban(Command cmd) {
        // A null duration means a permanent ban; for example, 90 minutes gives
        // Duration.ofMinutes(90), and the kick screen below then shows now plus 90 minutes as the
        // expiry.
        final Duration duration = cmd.durationMinutes() == null ? null : Duration.ofMinutes(cmd.durationMinutes());
        // An empty reason is stored as null on the ban entry, while the kick screen still receives
        // the original empty string.
        final String reason = cmd.reason().isEmpty() ? null : cmd.reason();
        final Player player = Bukkit.getPlayer(cmd.target());
        final String source = cmd.actor();

        // The ban is added before any kick, so it applies whether or not the target is online.
        bans().addBan(profile(cmd, player), reason, duration, source);

        // Only an online target is kicked; for an offline target the ban entry is the whole
        // effect.
        if (player != null) {
            final Instant now = Instant.now();
            final Instant expires = duration == null ? null : now.plus(duration);
            player.kick(Screens.ban(screenText.get(), source, cmd.reason(), expires, now), PlayerKickEvent.Cause.BANNED);
        }
        return Result.success();
    }

    /** Refuses to pardon a player who is not banned. */
    private Result unban(Command cmd) {
        final PlayerProfile profile = profile(cmd, Bukkit.getPlayer(cmd.target()));
        final ProfileBanList bans = bans();
        // Without this check a pardon would report success for a player who has no ban.
        if (!bans.isBanned(profile)) {
            return Result.failure("not_banned");
        }
        bans.pardon(profile);
        return Result.success();
    }

    private static ProfileBanList bans() {
        return Bukkit.getBanList(BanListType.PROFILE);
    }

    /** The target's profile, carrying the player's name when they are online. */
    private static PlayerProfile profile(Command cmd, Player online) {
        // An offline target gets a profile keyed by UUID alone, with a null name.
        return Bukkit.createProfile(cmd.target(), online != null ? online.getName() : null);
    }
}
