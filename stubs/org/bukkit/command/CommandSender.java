// Stand-in for Paper's API: whoever runs a command.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    @Override
    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
