/*
 * Covers PunishArgs.parse, which turns a space-split chat command into action, player, length in
 * minutes and reason, or null when the shape is wrong. It also covers PunishArgs.minutes, which
 * reads a single length token.
 */
package io.github.elvato.helmsman.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PunishArgsTest {

    private static PunishArgs parse(String line) {
        // parse receives separate tokens, so a reason of several words is rejoined by parse
        // itself.
        return PunishArgs.parse(line.split(" "));
    }

    @Test
    void muteTakesALengthOrPermAndAnOptionalReason() {
        // The action is lowercased, 30m becomes 30 minutes, and every token after the length forms
        // the reason.
        assertEquals(new PunishArgs("mute", "Alex", 30L, "spam and caps"), parse("MUTE Alex 30m spam and caps"));
        // Perm in any case means no length, stored as null, and an empty reason is accepted.
        assertEquals(new PunishArgs("mute", "Alex", null, ""), parse("mute Alex Perm"));
        // The unit is case-insensitive: 12H is 12 times 60 = 720 minutes.
        assertEquals(new PunishArgs("mute", "Alex", 720L, ""), parse("mute Alex 12H"));
        assertNull(parse("mute Alex"));
        // A word where the length belongs fails, so mute always needs a length or Perm.
        assertNull(parse("mute Alex spam"));
        assertNull(parse("mute"));
    }

    @Test
    void unmuteTakesOnlyAPlayerAndWarnNeedsAReason() {
        assertEquals(new PunishArgs("unmute", "Alex", null, ""), parse("unmute Alex"));
        assertNull(parse("unmute Alex now"));
        assertEquals(new PunishArgs("warn", "Alex", null, "be nice"), parse("warn Alex be nice"));
        assertNull(parse("warn Alex"));
        assertNull(parse("kick Alex rude"));
        // A reason of 300 characters is cut to 256 instead of failing.
        assertEquals(256, parse("warn Alex " + "x".repeat(300)).reason().length());
    }

    @Test
    void lengthsRunFromOneMinuteToAYear() {
        assertEquals(1L, PunishArgs.minutes("1m"));
        // 365 days times 1440 gives the cap, the same value as 8760 hours; one day more is out of
        // range.
        assertEquals(PunishArgs.MAX_MINUTES, PunishArgs.minutes("365d"));
        assertEquals(PunishArgs.MAX_MINUTES, PunishArgs.minutes("8760h"));
        assertNull(PunishArgs.minutes("0m"));
        assertNull(PunishArgs.minutes("366d"));
        assertNull(PunishArgs.minutes("999999d"));
        // Very large counts are rejected as out of range, whatever the unit.
        assertNull(PunishArgs.minutes("1000000m"));
        // Seconds and signed values are not accepted.
        assertNull(PunishArgs.minutes("30s"));
        assertNull(PunishArgs.minutes("-5m"));
    }
}
