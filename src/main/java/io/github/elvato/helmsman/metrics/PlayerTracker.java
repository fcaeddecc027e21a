package io.github.elvato.helmsman.metrics;

import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.net.Sender;
import io.github.elvato.helmsman.net.Skins;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * Tracks players joining and leaving so the panel's roster updates live instead
 * of waiting out a metric sample.
 *
 * <p>Also polls for vanish toggles. Vanished players are still in the online
 * list, so join/quit events alone never see them appear or disappear; we diff
 * the "vanished" metadata flag instead.
 */
public final class PlayerTracker implements Listener {
    private final Sender connection;
    // Whether player addresses are included in roster updates.
    private volatile boolean sendIp;
    // Last seen vanish flag per online player, so checkVanish reports only
    // changes. Written on the main thread only.
    private final Map<UUID, Boolean> vanished = new HashMap<>();

    public PlayerTracker(Sender connection) {
        this.connection = connection;
    }

    public void setSendIp(boolean on) {
        sendIp = on;
    }

    /**
     * MONITOR runs after other handlers have acted on the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // The player record is built here on the event thread; only the finished record goes into
        // the supplier.
        Messages.OnlinePlayer player = online(event.getPlayer());
        connection.send("player.join", () -> Messages.player(player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Dropping the memory makes a rejoining player start fresh; online() primes it again on
        // join.
        vanished.remove(id);
        connection.send("player.quit", () -> Messages.playerQuit(id));
    }

    /** Diffs the vanish flag of every online player and reports changes. */
    public void checkVanish() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean now = vanishedNow(player);
            // put returns the previous flag. Null means a first sighting, which is only recorded
            // and never reported.
            Boolean before = vanished.put(player.getUniqueId(), now);
            // before is unboxed here, so the flags are compared by value, not by identity.
            if (before != null && before != now) {
                UUID id = player.getUniqueId();
                connection.send("player.vanish", () -> Messages.playerVanish(id, now));
            }
        }
    }

    /** Whether any provider currently sets the standard vanish metadata to true. */
    static boolean isVanished(List<MetadataValue> values) {
        // An empty list means not vanished. Any single true value marks the player as vanished.
        return values.stream().anyMatch(MetadataValue::asBoolean);
    }

    private static boolean vanishedNow(Player player) {
        return isVanished(player.getMetadata("vanished"));
    }

    /** Sends the current player list. */
    public void sendSnapshot() {
        List<Messages.OnlinePlayer> players = Bukkit.getOnlinePlayers().stream()
                .map(this::online) // also primes the vanish memory walking the roster
                .toList();
        connection.send("players.snapshot", () -> Messages.playersSnapshot(players));
    }

    private Messages.OnlinePlayer online(Player player) {
        URL skin = player.getPlayerProfile().getTextures().getSkin();
        boolean hidden = vanishedNow(player);
        // Recording the flag that was just sent keeps checkVanish from reporting the same state
        // again.
        vanished.put(player.getUniqueId(), hidden);
        return new Messages.OnlinePlayer(
                player.getUniqueId(),
                player.getName(),
                Skins.id(skin == null ? null : skin.toString()),
                sendIp ? address(player.getAddress()) : null,
                hidden);
    }

    // Scoped IPv6 addresses (fe80::1%lo) carry an interface name, so the zone
    // ID is stripped before the address leaves the host.
    static String address(InetSocketAddress socket) {
        // A missing socket, or an address that never resolved, yields no address.
        if (socket == null || socket.getAddress() == null) {
            return null;
        }
        String address = socket.getAddress().getHostAddress();
        int zone = address.indexOf('%');
        // fe80::1%lo becomes fe80::1; an address without a zone is returned unchanged.
        return zone < 0 ? address : address.substring(0, zone);
    }
}
