// Stand-in for Paper's API: a remote (RCON) console.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {}
