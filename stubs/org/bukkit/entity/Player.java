// Stand-in for Paper's API: an online player.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.InetSocketAddress;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.metadata.MetadataValue;

public interface Player extends OfflinePlayer, CommandSender {
    List<MetadataValue> getMetadata(String key);

    PlayerProfile getPlayerProfile();

    InetSocketAddress getAddress();

    /** The host name the player connected through. */
    InetSocketAddress getVirtualHost();

    boolean isOp();

    /** Fires PlayerKickEvent; unless it is cancelled the player leaves. */
    void kick(Component reason, PlayerKickEvent.Cause cause);
}
