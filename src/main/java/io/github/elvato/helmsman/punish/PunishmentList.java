package io.github.elvato.helmsman.punish;

import io.github.elvato.helmsman.net.Messages;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugin's view of the active mutes, replaced wholesale from each report.
 * Lapse is computed from the stored expiry instant, and {@code replace}
 * reports which mutes STARTED and which ENDED.
 */
public final class PunishmentList {

    /** An active mute a chat line is gated against. {@code expiresAt} is epoch
     *  millis (Long.MAX_VALUE = permanent). */
    public record Active(String reason, String actor, long expiresAt) {
        public boolean permanent() {
            return expiresAt == Long.MAX_VALUE;
        }
    }

    /** The mutes one replace STARTED (not active before) and ENDED (active
     *  before, absent from the new report). */
    public record Change(Map<UUID, Active> started, Set<UUID> ended) {}

    private final Map<UUID, Active> entries = new ConcurrentHashMap<>();

    /** Replace the gate wholesale. {@code now} is epoch millis; expiry arrives
     *  as remaining millis (null = permanent) and is anchored to {@code now}. */
    public Change replace(List<Messages.Punishment> report, long now) {
        Map<UUID, Active> next = new ConcurrentHashMap<>();
        for (Messages.Punishment p : report) {
            // The remaining time is anchored to now; for example, now 1000 and 5000 ms remaining
            // store expiresAt 6000.
            long expiresAt = p.remainingMs() == null
                    ? Long.MAX_VALUE : now + p.remainingMs();
            next.put(p.player(), new Active(p.reason(), p.actor(), expiresAt));
        }
        Map<UUID, Active> started = new ConcurrentHashMap<>();
        for (Map.Entry<UUID, Active> slot : next.entrySet()) {
            // This runs before entries change, so it compares against the previous gate. A mute
            // already active is not reported again. One whose old entry had lapsed counts as
            // started.
            if (active(slot.getKey(), now).isEmpty()) {
                started.put(slot.getKey(), slot.getValue());
            }
        }
        Set<UUID> ended = new HashSet<>();
        for (UUID uuid : entries.keySet()) {
            // A mute that lapsed by time before this report is not reported as ended, since it was
            // already inactive.
            if (!next.containsKey(uuid) && active(uuid, now).isPresent()) {
                ended.add(uuid);
            }
        }
        // Pruning and then overwriting, instead of clearing, means a reader never sees a mute that
        // is in both reports go missing mid-replace.
        entries.keySet().retainAll(next.keySet());
        entries.putAll(next);
        return new Change(Map.copyOf(started), Set.copyOf(ended));
    }

    /** The active mute, or empty once its instant has passed. */
    public Optional<Active> active(UUID uuid, long now) {
        Active active = entries.get(uuid);
        // The mute lapses at exactly its expiry instant, not one millisecond later.
        return active == null || now >= active.expiresAt()
                ? Optional.empty() : Optional.of(active);
    }
}
