package io.github.elvato.helmsman.screen;

import io.github.elvato.helmsman.punish.PunishmentList;
import io.github.elvato.helmsman.text.Lang;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * The plugin's player-facing mute and warning messages.
 */
public final class PunishMessages {

    private PunishMessages() {}

    /** The red notice telling a player they are muted, with the time left
     *  and the reason if one was given. */
    public static Component muted(PunishmentList.Active mute, long now) {
        // Permanent is checked first so Long.MAX_VALUE never goes into the subtraction. A mute
        // just past expiry reads as under a minute, because remaining clamps to zero.
        String left = mute.permanent()
                ? Lang.t("mute.until_unmuted")
                : Lang.t("mute.left", Screens.remaining(
                Duration.ofMillis(mute.expiresAt() - now)));
        Component heading = Component.text(Lang.t("mute.muted", left), NamedTextColor.RED);
        // The reason must be non-null, and a blank one shows only the heading.
        return mute.reason().isBlank() ? heading
                : heading.append(Component.text(
                Lang.t("mute.reason", mute.reason()), NamedTextColor.GRAY));
    }

    /** The red notice for a mute that has just started: who issued it, for
     *  how long, and the reason if one was given. */
    public static Component started(PunishmentList.Active mute, long now) {
        // A blank actor fills the placeholder with an empty string, so the line reads without a
        // "by" part.
        String actor = mute.actor().isBlank() ? "" : Lang.t("mute.by", mute.actor());
        String length = mute.permanent()
                ? Lang.t("mute.until")
                : Lang.t("mute.for", Screens.remaining(
                Duration.ofMillis(mute.expiresAt() - now)));
        Component heading = Component.text(Lang.t("mute.started", actor, length), NamedTextColor.RED);
        return mute.reason().isBlank() ? heading
                : heading.append(Component.text(
                Lang.t("mute.reason", mute.reason()), NamedTextColor.GRAY));
    }

    /** The green notice for a mute that has ended. */
    public static Component ended() {
        return Component.text(Lang.t("mute.ended"), NamedTextColor.GREEN);
    }

    /** A warning lands gold, never red. */
    public static Component warning(String actor, String reason) {
        // The actor must be non-null. The reason is appended as given, even when blank.
        String from = actor.isBlank() ? "" : Lang.t("warn.from", actor);
        return Component.text(Lang.t("warn.title", from), NamedTextColor.GOLD)
                .append(Component.text(reason, NamedTextColor.YELLOW));
    }
}
