// Stand-in for Paper's API: a player's game mode is about to change.
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {
    /**
     * Paper's Cause has more values, such as PLUGIN; only these two exist here.
     */
    public enum Cause { COMMAND, GAMEMODE_SWITCHER }

    private final GameMode newGameMode;
    private final Cause cause;
    private boolean cancelled;

    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode, Cause cause) {
        super(player);
        this.newGameMode = newGameMode;
        this.cause = cause;
    }

    public GameMode getNewGameMode() {
        return newGameMode;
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
