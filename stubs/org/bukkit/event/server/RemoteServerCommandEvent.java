// Stand-in for Paper's API: a command line from a remote (RCON) console; handled apart from ServerCommandEvent.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;

public class RemoteServerCommandEvent extends ServerCommandEvent {
    public RemoteServerCommandEvent(CommandSender sender, String command) {
        super(sender, command);
    }
}
