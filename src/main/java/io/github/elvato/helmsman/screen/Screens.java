package io.github.elvato.helmsman.screen;

import io.github.elvato.helmsman.text.Lang;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * The kick/ban screen: optional styling of the plugin's own kick and ban
 * messages. When styling is off, a plain one-line message is used instead.
 */
public final class Screens {

    /** What the screens need to know about config. {@code serverName} and
     *  {@code appeal} are MiniMessage lines; blank hides them. */
    public record Text(boolean styled, String serverName, String appeal) {
        /**
         * Styled, with no server name line and no appeal line.
         */
        public static final Text DEFAULT = new Text(true, "", "");
    }

    private Screens() {}

    /** The kick screen: red title, blank line, the detail block. */
    public static Component kick(Text text, String actor, String reason) {
        if (!text.styled()) {
            // The plain kick drops the actor and shows only the reason, or the generic line when
            // there is none.
            return Component.text(blank(reason) ? Lang.t("screen.kicked_plain") : reason);
        }
        return screen(text, Lang.t("screen.kick_title"), actor, reason, null);
    }

    /** The ban screen: title, detail block, and an Ends line. */
    public static Component ban(
            Text text, String actor, String reason,
            Instant expires, Instant now) {
        if (!text.styled()) {
            return Component.text(Lang.t("screen.banned_plain")
                    + (blank(reason) ? "" : "\n" + Lang.t("screen.reason_line", reason)));
        }
        // A null expiry is permanent and shows as never.
        String ends = expires == null ? Lang.t("screen.never")
                : Lang.t("screen.in", remaining(Duration.between(now, expires)),
                endTime(expires));
        return screen(text, Lang.t("screen.ban_title"), actor, reason, ends);
    }

    /** The end instant formatted in UTC. */
    static String endTime(Instant expires) {
        // English names and UTC make the same instant read the same on any server locale or zone.
        // An invalid pattern makes ofPattern throw.
        return DateTimeFormatter.ofPattern(Lang.t("screen.end_format"), Locale.ENGLISH)
                .withZone(ZoneOffset.UTC).format(expires);
    }

    private static Component screen(Text text, String title, String actor,
                                    String reason, String ends) {
        TextComponent.Builder b = Component.text();
        if (!text.serverName().isBlank()) {
            // Bold applies to the whole server name line, over any styling in its MiniMessage.
            b.append(MiniMessage.miniMessage().deserialize(text.serverName())
                            .decorate(TextDecoration.BOLD))
                    .appendNewline().appendNewline();
        }
        // The reason row always appears, with a placeholder when the reason is blank.
        b.append(Component.text(title, NamedTextColor.RED, TextDecoration.BOLD))
                .appendNewline().appendNewline()
                .append(row(Lang.t("screen.reason"), blank(reason) ? Lang.t("screen.no_reason") : reason));
        if (!blank(actor)) {
            b.appendNewline().append(row(Lang.t("screen.by"), actor));
        }
        // Kick screens pass null here, so only ban screens get an Ends row.
        if (ends != null) {
            b.appendNewline().append(row(Lang.t("screen.ends"), ends));
        }
        if (!text.appeal().isBlank()) {
            b.appendNewline().appendNewline()
                    .append(MiniMessage.miniMessage().deserialize(text.appeal())
                            .colorIfAbsent(NamedTextColor.GRAY));
        }
        return b.build();
    }

    private static Component row(String label, String value) {
        return Component.text(label + "  ", NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    /** The time left in words: days and hours, hours and minutes, minutes,
     *  or under a minute. */
    public static String remaining(Duration left) {
        // toMinutes truncates, and negative durations clamp to zero. A 59-second wait and an
        // expiry already past both read as under a minute.
        long minutes = Math.max(0, left.toMinutes());
        // For example, 1500 minutes gives 1 day and 60 leftover minutes, which is 1 hour. Minutes
        // are dropped once days are shown.
        long days = minutes / (24 * 60);
        long hours = minutes % (24 * 60) / 60;
        if (days > 0) {
            return Lang.t("time.days_hours", days, hours);
        }
        if (hours > 0) {
            // For example, 125 minutes gives 2 hours 5 minutes.
            return Lang.t("time.hours_minutes", hours, minutes % 60);
        }
        return minutes > 0 ? Lang.t("time.minutes", minutes) : Lang.t("time.under_minute");
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
