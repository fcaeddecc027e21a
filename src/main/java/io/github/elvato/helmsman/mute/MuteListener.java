package io.github.elvato.helmsman.mute;

import io.github.elvato.helmsman.command.CommandFilter;
import io.github.elvato.helmsman.punish.PunishmentList;
import io.github.elvato.helmsman.screen.PunishMessages;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Enforces mutes: cancels chat and listed commands of a muted player and tells them why.
 *
 * <p> Both the current and the legacy chat event are watched.
 */
public final class MuteListener implements Listener {

	private final PunishmentList mutes;
	private final Executor mainThread;
	/**
	 * Replaced as a whole by setCommands and never changed in place, so the event threads see
	 * either the old set or the new one. It holds names already passed through
	 * CommandFilter.normalize.
	 */
	private volatile Set<String> commands = Set.of();

	/** When each player's chat was last cancelled for a mute. */
	private final Map<UUID, Long> stoppedChatAt = new ConcurrentHashMap<>();
	/** How long after a cancelled chat event the stop-chat check still fires. */
	static final long STOPPED_WINDOW_MILLIS = 1_000;

	public MuteListener(PunishmentList mutes, Executor mainThread) {
		this.mutes = mutes;
		this.mainThread = mainThread;
	}

	public void setCommands(Set<String> commands) {
		// Normalized once here so that onCommand compares names in the same form they were stored
		// in.
		this.commands = commands.stream()
				.map(CommandFilter::normalize)
				.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * LOWEST runs before every other priority, so later listeners already see the event cancelled.
	 * ignoreCancelled skips events another listener has already cancelled, so those are never
	 * recorded or answered.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onChat(AsyncChatEvent event) {
		if (refuse(event.getPlayer())) {
			// Recorded before cancelling so that stoppedChat can report this cancel as a mute.
			stopChat(event.getPlayer().getUniqueId(), System.currentTimeMillis());
			event.setCancelled(true);
		}
	}

	/** The legacy chat event. */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onLegacyChat(AsyncPlayerChatEvent event) {
		if (refuse(event.getPlayer())) {
			stopChat(event.getPlayer().getUniqueId(), System.currentTimeMillis());
			event.setCancelled(true);
		}
	}

	/**
	 * Records that {@code player}'s chat was cancelled at {@code now}, for
	 * {@link #stoppedChat(UUID, long)}.
	 */
	void stopChat(UUID player, long now) {
		stoppedChatAt.put(player, now);
	}

	/**
	 * Whether {@code player}'s chat was cancelled within {@link #STOPPED_WINDOW_MILLIS} of
	 * {@code now}. Consumes the record, so each cancelled chat is reported at most once.
	 */
	public boolean stoppedChat(UUID player, long now) {
		Long at = stoppedChatAt.remove(player);
		// The record is removed even when it is too old, so stale entries do not pile up. Example:
		// a record at 1_000 asked about at 2_000 gives true (difference 1_000), but asked about at
		// 2_001 gives false.
		return at != null && now - at <= STOPPED_WINDOW_MILLIS;
	}

	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
	public void onCommand(PlayerCommandPreprocessEvent event) {
		String label = CommandFilter.label(event.getMessage());
		// The lookup uses a different form of the label than the comparison does. An unknown
		// command gives null, and then only the typed label is matched against the set.
		Command command = Bukkit.getCommandMap().getCommand(CommandFilter.lookupLabel(event.getMessage()));
		boolean listed = CommandFilter.named(label, command == null ? null : command.getName(),
				command == null ? List.of() : command.getAliases(), commands);
		// listed is checked first, so an unlisted command never reaches refuse and never sends the
		// muted message.
		if (listed && refuse(event.getPlayer())) {
			event.setCancelled(true);
		}
	}

	/** True when the player is muted right now; then tells them why, on the main thread. */
	private boolean refuse(Player player) {
		Optional<PunishmentList.Active> mute = mutes.active(player.getUniqueId(), System.currentTimeMillis());
		// Chat events can fire off the main thread, so the message is handed to mainThread. The
		// time is read again when the message is built, so the remaining time shown is current
		// when it is sent.
		mute.ifPresent(m -> mainThread.execute(
				() -> player.sendMessage(PunishMessages.muted(m, System.currentTimeMillis()))));
		return mute.isPresent();
	}
}
