// Stand-in for Paper's API: the server console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
