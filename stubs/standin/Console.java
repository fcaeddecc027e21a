// Stand-in for the game server: the console sender; prints and records what it is sent.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;

public final class Console implements ConsoleCommandSender {
    private final List<String> received = new ArrayList<>();

    /** The messages the console received, as plain text. */
    public synchronized List<String> received() {
        return List.copyOf(received);
    }

    @Override
    public void sendMessage(Component message) {
        String text = StandInServer.plain(message);
        synchronized (this) {
            received.add(text);
        }
        System.out.println(text);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
