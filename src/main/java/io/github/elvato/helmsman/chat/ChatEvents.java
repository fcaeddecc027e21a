package io.github.elvato.helmsman.chat;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Feeds every player's chat line to the {@link ChatLog}, at monitor priority so other plugins have settled the message
 * before it is judged.
 */
public final class ChatEvents implements Listener {

    private final ChatLog log;

    public ChatEvents(ChatLog log) {
        this.log = log;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncChatEvent event) {
        final Player p = event.getPlayer();
        // Only players among the viewers count, so the console or other audiences never make a
        // line look read.
        final int recipients = (int) event.viewers().stream()
                .filter(v -> v instanceof Player)
                .count();
        // Cancelled lines are passed on as well; ChatLog.keep decides whether they survive.
        log.record(p.getUniqueId(), p.getName(),
                PlainTextComponentSerializer.plainText().serialize(event.message()),
                event.isCancelled(), recipients);
    }
}
