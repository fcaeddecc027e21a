package io.github.elvato.helmsman.screen;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.ban.BanListType;
import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerConnection;
import io.papermc.paper.connection.PlayerLoginConnection;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;

import java.time.Instant;
import java.util.Date;
import java.util.function.Supplier;

import org.bukkit.BanEntry;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Replaces the kick message of a denied login with the styled {@link Screens}
 * ban screen when the connecting profile has an entry on the profile ban list
 * and styling is on. Logins without such an entry keep their message.
 */
public final class BanScreenListener implements Listener {

    private final Supplier<Screens.Text> text;

    public BanScreenListener(Supplier<Screens.Text> text) {
        this.text = text;
    }

    /**
     * HIGH runs after NORMAL listeners, so a kick message set there is already visible. HIGHEST
     * listeners can still override this one.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onValidate(PlayerConnectionValidateLoginEvent event) {
        // Config is read per login, so a change to styling applies to the next login.
        Screens.Text text = this.text.get();
        // A null kick message means the login is allowed, so there is nothing to restyle. With
        // styling off, the server's own message stands.
        if (event.getKickMessage() == null || !text.styled()) {
            return;
        }
        PlayerProfile profile = profile(event.getConnection());
        if (profile == null) {
            return;
        }
        BanEntry<PlayerProfile> ban =
                Bukkit.getBanList(BanListType.PROFILE).getBanEntry(profile);
        if (ban == null) {
            return;
        }
        // A null expiration is a permanent ban, which the screen shows as never ending.
        Date expires = ban.getExpiration();
        event.kickMessage(Screens.ban(text, ban.getSource(), ban.getReason(),
                expires == null ? null : expires.toInstant(), Instant.now()));
    }

    /** The connecting profile from a login or configuration connection;
     *  null for any other kind. */
    @SuppressWarnings("UnstableApiUsage")
    private static PlayerProfile profile(PlayerConnection connection) {
        // Login connections carry the authenticated profile, and configuration connections carry
        // the player's profile.
        if (connection instanceof PlayerLoginConnection login) {
            return login.getAuthenticatedProfile();
        }
        if (connection instanceof PlayerConfigurationConnection config) {
            return config.getProfile();
        }
        return null;
    }
}
