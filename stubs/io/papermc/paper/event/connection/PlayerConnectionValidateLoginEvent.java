// Stand-in for Paper's API: decides whether a connecting player may join; a kick message refuses them.
package io.papermc.paper.event.connection;

import io.papermc.paper.connection.PlayerConnection;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public class PlayerConnectionValidateLoginEvent extends Event {
    private final PlayerConnection connection;
    private Component kickMessage;

    public PlayerConnectionValidateLoginEvent(PlayerConnection connection, Component kickMessage) {
        this.connection = connection;
        this.kickMessage = kickMessage;
    }

    public PlayerConnection getConnection() {
        return connection;
    }

    /** Null when the login is allowed. */
    public Component getKickMessage() {
        return kickMessage;
    }

    public void kickMessage(Component message) {
        kickMessage = message;
    }
}
