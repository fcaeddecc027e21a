// Stand-in for Paper's API: the running server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Component motd();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    Collection<? extends Player> getOnlinePlayers();

    String getMinecraftVersion();

    <B extends BanList<E>, E> B getBanList(BanListType<B> type);

    PlayerProfile createProfile(UUID id, String name);

    int getMaxPlayers();

    double getAverageTickTime();

    double[] getTPS();

    List<World> getWorlds();

    int getViewDistance();

    int getSimulationDistance();

    CommandMap getCommandMap();

    boolean dispatchCommand(CommandSender sender, String line);

    ConsoleCommandSender getConsoleSender();
}
