// Stand-in for Paper's API: a player is about to be kicked.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    public enum Cause { PLUGIN, BANNED, KICKED, KICK_COMMAND, IP_BANNED, WHITELIST }

    private final Cause cause;
    private boolean cancelled;

    /**
     * Paper's event also carries a kick reason and leave message; this holds neither.
     */
    public PlayerKickEvent(Player player, Cause cause) {
        super(player);
        this.cause = cause;
    }

    public Cause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
