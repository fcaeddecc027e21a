// Stand-in for Paper's API: the static facade over the running server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * Replaces the server on every call, null included; Bukkit's own setServer throws once a
     * server is already set.
     */
    public static void setServer(Server running) { server = running; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }

    public static <B extends BanList<E>, E> B getBanList(BanListType<B> type) { return server.getBanList(type); }

    public static PlayerProfile createProfile(UUID id, String name) { return server.createProfile(id, name); }

    public static int getMaxPlayers() { return server.getMaxPlayers(); }

    public static double getAverageTickTime() { return server.getAverageTickTime(); }

    public static double[] getTPS() { return server.getTPS(); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static int getViewDistance() { return server.getViewDistance(); }

    public static int getSimulationDistance() { return server.getSimulationDistance(); }

    public static CommandMap getCommandMap() { return server.getCommandMap(); }

    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
}
