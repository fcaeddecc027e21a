package io.github.elvato.helmsman.command;

import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.screen.Screens;
import io.github.elvato.helmsman.text.Lang;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * The punishment part of {@code /helmsman}: muting, unmuting and warning
 * players, answered by the dashboard's punish.result.
 */
public final class HelmsmanCommand {

    /** Who typed the command. Implementations live in the platform glue. */
    public interface Sender {
        /** Replies with a rendered message. */
        void tell(Component message);

        /** The calling player's UUID, or null for the console. */
        UUID playerId();

        /** The calling player's name, or null for the console. */
        String playerName();

        boolean isConsole();

        /** Whether the sender holds the moderator web permission node. */
        boolean isModerator();
    }

    /** A player the server knows by name: online, or seen before. */
    public record Known(UUID id, String name) {}

    /** Resolves a typed name to a known player; null when absent. */
    @FunctionalInterface
    public interface Players {
        Known find(String name);
    }

    /** Pending punish.request per id, so the async answer finds its sender. */
    private final Map<String, Waiting> waiting = new HashMap<>();

    /** A request waiting for the dashboard's answer; swept after 30 s. */
    private record Waiting(Sender sender, PunishArgs args, long since) {}

    /**
     * 30,000 ms is 30 s; a request older than this is dropped and its sender gets no reply.
     */
    private static final long PUNISH_WAIT_MILLIS = 30_000;

    private final io.github.elvato.helmsman.net.Sender dashboard;
    private final Players players;

    public HelmsmanCommand(final io.github.elvato.helmsman.net.Sender dashboard, final Players players) {
        this.dashboard = dashboard;
        this.players = players;
    }

    /** Runs on the server's main thread: all state here lives there. */
    public void execute(final Sender sender, final String[] args) {
        // With no arguments, or a first argument that is not a punishment verb, only the usage
        // line is shown.
        if (args.length > 0 && PunishArgs.isPunish(args[0])) {
            punish(sender, args);
            return;
        }
        sender.tell(Component.text(Lang.t("cmd.usage_local"), NamedTextColor.GRAY));
    }

    private void punish(final Sender sender, final String[] args) {
        // Players need the moderator web node; the console is allowed as is.
        final UUID staffId = sender.playerId();
        // Senders that are neither players nor the console, such as command blocks, are refused.
        if (staffId == null && !sender.isConsole()) {
            sender.tell(Component.text(Lang.t("cmd.players_console_only"), NamedTextColor.RED));
            return;
        }
        if (staffId != null && !sender.isModerator()) {
            sender.tell(Component.text(Lang.t("cmd.need_moderator"), NamedTextColor.RED));
            return;
        }

        final PunishArgs parsed = PunishArgs.parse(args);
        if (parsed == null) {
            // args[0] exists here because punish is only reached when args.length > 0.
            sender.tell(Component.text(usage(args[0]), NamedTextColor.GRAY));
            return;
        }

        final Known target = players.find(parsed.player());
        if (target == null) {
            sender.tell(Component.text(Lang.t("cmd.no_player", parsed.player()), NamedTextColor.RED));
            return;
        }

        final long now = System.currentTimeMillis();
        // Expired entries are swept only when a new request arrives; a late answer for one of them
        // finds nothing and is ignored.
        waiting.values().removeIf(w -> now - w.since() > PUNISH_WAIT_MILLIS);

        // A random id per request keeps concurrent requests from the same sender apart.
        final String id = UUID.randomUUID().toString();
        waiting.put(id, new Waiting(sender, parsed, now));

        // The dashboard decides; its answer arrives as punish.result.
        final String targetName = target.name() == null ? parsed.player() : target.name();
        // staffId is null when the console asks.
        dashboard.send("punish.request", () -> Messages.punishRequest(
                id, parsed.action(), target.id(), targetName,
                parsed.minutes(), parsed.reason(), staffId));
    }

    /** punish.result: relay the verdict to whoever asked. Main thread. */
    public void onPunishResult(final Messages.PunishResult result) {
        // Removing the entry means a repeated result for the same id is ignored, as is any unknown
        // id.
        final Waiting w = waiting.remove(result.requestId());
        if (w != null) w.sender().tell(punishMessage(w.args(), result));
    }

    static String usage(final String sub) {
        return switch (sub.toLowerCase(Locale.ROOT)) {
            case "unmute" -> Lang.t("cmd.usage_unmute");
            case "warn" -> Lang.t("cmd.usage_warn");
            // Only reached with a punishment verb, so the default stands for mute.
            default -> Lang.t("cmd.usage_mute");
        };
    }

    static Component punishMessage(final PunishArgs args, final Messages.PunishResult result) {
        if (result.ok()) {
            final String text = switch (args.action()) {
                // A null minutes value means the mute has no end.
                case "mute" -> Lang.t("cmd.muted", args.player(),
                        args.minutes() == null
                                ? Lang.t("cmd.muted_until")
                                : Lang.t("cmd.muted_for", Screens.remaining(Duration.ofMinutes(args.minutes()))));
                case "unmute" -> Lang.t("cmd.unmuted", args.player());
                default -> Lang.t("cmd.warned", args.player());
            };
            return Component.text(text, NamedTextColor.GREEN);
        }
        // A null error becomes "" because switching on a null String throws NullPointerException.
        final String text = switch (result.error() == null ? "" : result.error()) {
            case "not_staff" -> Lang.t("cmd.err_not_staff");
            case "not_muted" -> Lang.t("cmd.err_not_muted", args.player());
            case "reason_required" -> Lang.t("cmd.err_reason");
            case "provider_missing" -> Lang.t("cmd.err_provider");
            default -> Lang.t("cmd.err_refused");
        };
        return Component.text(text, NamedTextColor.RED);
    }
}
