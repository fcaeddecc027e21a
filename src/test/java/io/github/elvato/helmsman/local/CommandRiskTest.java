/*
 * Checks CommandRisk.reasons, which maps a command line and a blocked flag to an ordered list of
 * risk tags. It covers namespaced and slash-less input, selectors, and the volume rule for fill.
 */
package io.github.elvato.helmsman.local;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandRiskTest {

    @Test
    void namedCommandsAndSelectorsAreFlagged() {
        // The namespace and case are ignored, so the namespaced uppercase form counts as op.
        assertEquals(List.of("privilege"), CommandRisk.reasons("/Minecraft:OP Alex", false));
        // No leading slash is needed for a command to be recognized.
        assertEquals(List.of("server_control"), CommandRisk.reasons("reload confirm", false));
        // Tags come in a fixed order, the command's own tag before the selector tag.
        assertEquals(List.of("items_or_money", "mass_target"), CommandRisk.reasons("/give @a diamond 64", false));
        // A double-slash command gets its own tag.
        assertEquals(List.of("worldedit"), CommandRisk.reasons("//set stone", false));
        // @all and @p are no mass selectors; an ordinary command is no risk.
        assertEquals(List.of(), CommandRisk.reasons("/tp @all @p", false));
        assertEquals(List.of(), CommandRisk.reasons("", false));
        // A blocked command always carries a reason, after the others.
        assertEquals(List.of("blocked"), CommandRisk.reasons("/spawn", true));
        // blocked is appended after the command's own tags.
        assertEquals(List.of("privilege", "blocked"), CommandRisk.reasons("/deop Alex", true));
    }

    @Test
    void aFillIsLargeFromTheThresholdOnWithCornersInclusive() {
        // Corners count inclusively: 0 to 31 is 32 blocks per side, 32768 blocks, flagged even
        // with the corners given high first.
        assertEquals(List.of("large_fill"), CommandRisk.reasons("/fill 31 31 31 0 0 0 stone", false));
        // 32 by 32 by 31 is 31744 blocks and passes, so the threshold lies above 31744 and at or
        // below 32768.
        assertEquals(List.of(), CommandRisk.reasons("/fill 0 0 0 31 31 30 stone", false));
        // Relative coordinates and too few of them give no volume.
        assertEquals(List.of(), CommandRisk.reasons("/fill ~ ~ ~ ~100 ~100 ~100 stone", false));
        // Five numbers are one short of two corners, so no volume is computed.
        assertEquals(List.of(), CommandRisk.reasons("/fill 0 0 0 100 100", false));
    }
}
