/*
 * Pins the static helpers of CommandFilter that decide whether a typed command is reported and how
 * much of it is shown. These are label extraction, exclusion by typed label, resolved name or
 * alias, and cutting the reported text. Each case passes raw command text with its resolved name
 * and alias list, so no server is needed.
 */
package io.github.elvato.helmsman.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CommandFilterTest {

    /**
     * reported() takes the full-args set as a parameter, so passing the default keeps these cases
     * tied to it.
     */
    private static final Set<String> FULL = CommandFilter.DEFAULT_FULL_ARGS;

    @Test
    void labelsDropSlashesCaseAndOnlyTheFirstNamespace() {
        // lookupLabel trims the leading spaces and the slash, lowercases the label, keeps its
        // namespace and stops at the first space.
        assertEquals("essentials:tp", CommandFilter.lookupLabel("  /Essentials:TP bob"));
        // label removes both slashes and drops the namespace, leaving the bare lowercase name.
        assertEquals("tp", CommandFilter.label("//Essentials:TP bob"));
        // Only the first namespace prefix is removed, so a later colon stays in the result.
        assertEquals("b:c", CommandFilter.normalize("/a:b:c"));
    }

    @Test
    void unresolvedOrExcludedCommandsAreNotReported() {
        Set<String> excluded = CommandFilter.DEFAULT_EXCLUDED;
        // Here a null resolved name alone makes the result false.
        assertFalse(CommandFilter.shouldReport("tp", null, List.of(), excluded));
        // Excluded by the typed namespaced label, by the resolved name or by an alias.
        assertFalse(CommandFilter.shouldReport("minecraft:msg", "whatever", List.of(), excluded));
        assertFalse(CommandFilter.shouldReport("whisperto", "msg", List.of(), excluded));
        assertFalse(CommandFilter.shouldReport("dm2", "chat", List.of("tell"), excluded));
        // Control case: kick, resolved to itself with no aliases, passes, so the default
        // exclusions do not cover every command.
        assertTrue(CommandFilter.shouldReport("kick", "kick", List.of(), excluded));
    }

    @Test
    void vanillaAndFullArgsCommandsReportWholeOthersOnlyTheirLabel() {
        // With the fourth argument false, a vanilla name keeps the whole line; the next case shows
        // the same line with true cut down.
        assertEquals("/say hi all", CommandFilter.reported("/say hi all", "say", List.of(), false, FULL));
        // A plugin owning a vanilla name is cut to its label as typed.
        assertEquals("/Say …", CommandFilter.reported("/Say hi all", "say", List.of(), true, FULL));
        // With nothing after the label there is nothing to cut, so no ellipsis is added.
        assertEquals("/home", CommandFilter.reported("/home", "home", List.of(), true, FULL));
        // Full-args by the typed label or by an alias.
        assertEquals("/gmc Alex", CommandFilter.reported("/gmc Alex", "gamemode", List.of(), true, FULL));
        assertEquals("/x Alex 10", CommandFilter.reported("/x Alex 10", "pay", List.of("eco"), true, FULL));
        // Cut at 256 code points, never inside a surrogate pair.
        String cut = CommandFilter.reported("/say " + "\uD83D\uDE00".repeat(300), "say", List.of(), false, FULL);
        assertEquals(CommandFilter.MAX_LENGTH, cut.codePointCount(0, cut.length()));
        assertTrue(cut.endsWith("\uD83D\uDE00"));
    }
}
