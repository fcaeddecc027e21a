/*
 * Checks PunishmentList.replace, which takes a full report of active mutes with remaining times
 * plus the current time and stores absolute end times. It returns only the players whose mute
 * really began or ended.
 */
package io.github.elvato.helmsman.punish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.elvato.helmsman.net.Messages;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PunishmentListTest {

    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    private static Messages.Punishment mute(UUID player, Long remainingMs) {
        return new Messages.Punishment(player, "spam", "Mod", remainingMs);
    }

    @Test
    void replaceReportsOnlyRealStartsAndEnds() {
        PunishmentList list = new PunishmentList();
        PunishmentList.Change first = list.replace(List.of(mute(A, 5_000L), mute(B, null)), 1_000);
        // 5,000 remaining at 1,000 ends at 6,000; a null remaining means no end, stored as
        // Long.MAX_VALUE.
        assertEquals(Map.of(A, new PunishmentList.Active("spam", "Mod", 6_000), B,
                new PunishmentList.Active("spam", "Mod", Long.MAX_VALUE)), first.started());
        assertEquals(Set.of(), first.ended());
        assertTrue(list.active(A, 5_999).isPresent());
        // The end time is exclusive.
        assertTrue(list.active(A, 6_000).isEmpty());

        // A is still muted: not started again; B left the report: ended.
        PunishmentList.Change second = list.replace(List.of(mute(A, 4_000L)), 2_000);
        // A is still active, so being reported again is no start.
        assertEquals(Map.of(), second.started());
        assertEquals(Set.of(B), second.ended());
        assertTrue(list.active(B, 2_000).isEmpty());

        // A lapsed at 6_000: reported again it starts anew, and once lapsed, dropped from a report it has not ended.
        assertEquals(Set.of(A), list.replace(List.of(mute(A, 1_000L)), 7_000).started().keySet());
        // A's mute from 7,000 ended at 8,000, so leaving the report at 9,000 is no end.
        assertEquals(Set.of(), list.replace(List.of(), 9_000).ended());
    }
}
