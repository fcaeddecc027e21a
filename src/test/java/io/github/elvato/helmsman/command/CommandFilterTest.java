package io.github.elvato.helmsman.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CommandFilterTest {

    @Test
    void labelsDropSlashesAndCaseAndOnlyTheFirstNamespace() {
        assertEquals("essentials:tp", CommandFilter.lookupLabel("  /Essentials:TP bob"));
        assertEquals("tp", CommandFilter.label("/Essentials:TP bob"));
        assertEquals("tp", CommandFilter.label("//tp x"));
        assertEquals("b:c", CommandFilter.normalize("/a:b:c"));
        assertEquals("", CommandFilter.label("///"));
    }

    @Test
    void unresolvedOrExcludedCommandsAreNotReported() {
        Set<String> excluded = CommandFilter.DEFAULT_EXCLUDED;
        assertFalse(CommandFilter.shouldReport("tp", null, List.of(), excluded));
        // Excluded by the typed namespaced label, by the resolved name and by an alias.
        assertFalse(CommandFilter.shouldReport("minecraft:msg", "whatever", List.of(), excluded));
        assertFalse(CommandFilter.shouldReport("whisperto", "msg", List.of(), excluded));
        assertFalse(CommandFilter.shouldReport("dm2", "chat", List.of("tell"), excluded));
        assertTrue(CommandFilter.shouldReport("kick", "kick", List.of(), excluded));
    }

    @Test
    void vanillaAndFullArgsCommandsReportWholeOthersOnlyTheirLabel() {
        Set<String> full = CommandFilter.DEFAULT_FULL_ARGS;
        assertEquals("/say hi all", CommandFilter.reported("/say hi all", "say", List.of(), false, full));
        // A plugin owning a vanilla name is reduced to its label, as typed.
        assertEquals("/Say …", CommandFilter.reported("/Say hi all", "say", List.of(), true, full));
        assertEquals("/home …", CommandFilter.reported("/home base", "home", List.of(), true, full));
        assertEquals("/home", CommandFilter.reported("/home", "home", List.of(), true, full));
        // Full-args by the typed label, or by an alias of a plugin's command.
        assertEquals("/gmc Alex", CommandFilter.reported("/gmc Alex", "gamemode", List.of(), true, full));
        assertEquals("/x Alex 10", CommandFilter.reported("/x Alex 10", "pay", List.of("eco"), true, full));
    }

    @Test
    void longLinesAreCutAtCodePoints() {
        String emoji = "\uD83D\uDE00";
        String line = "/say " + emoji.repeat(300);
        String cut = CommandFilter.reported(line, "say", List.of(), false, Set.of());
        assertEquals(CommandFilter.MAX_LENGTH, cut.codePointCount(0, cut.length()));
        assertTrue(cut.endsWith(emoji));
        assertEquals("/say ok", CommandFilter.truncate("/say ok"));
    }
}
