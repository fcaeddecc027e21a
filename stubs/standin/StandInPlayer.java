// Stand-in for the game server: an online player; records what the server sends them.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.metadata.MetadataValue;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final Profile profile;
    private final InetSocketAddress address;
    volatile boolean op;
    private final Set<String> nodes;
    private final List<String> received = new ArrayList<>();
    volatile boolean vanished;

    StandInPlayer(StandInServer server, Profile profile, InetSocketAddress address, boolean op, Set<String> nodes) {
        this.server = server;
        this.profile = profile;
        this.address = address;
        this.op = op;
        this.nodes = nodes;
    }

    /** The messages this player received, as plain text. */
    public synchronized List<String> received() {
        return List.copyOf(received);
    }

    @Override
    public void sendMessage(Component message) {
        String text = StandInServer.plain(message);
        synchronized (this) {
            received.add(text);
        }
        System.out.println("to " + getName() + ": " + text);
    }

    @Override
    public UUID getUniqueId() {
        return profile.getId();
    }

    @Override
    public String getName() {
        return profile.getName();
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        // Only the "vanished" key has a value in this stub, set through StandInServer.vanish;
        // every other key gives an empty list.
        return key.equals("vanished") && vanished ? List.of(() -> true) : List.of();
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public InetSocketAddress getVirtualHost() {
        // A fixed host and port in this stub; Paper gives the address the client used to connect.
        return InetSocketAddress.createUnresolved("localhost", 25565);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** Their nodes and those the plugin.yml defaults grant, with the children declared for them. */
    @Override
    public boolean hasPermission(String permission) {
        return server.permits(nodes, op, permission);
    }

    @Override
    public void kick(Component reason, PlayerKickEvent.Cause cause) {
        server.kick(this, reason, cause);
    }
}
