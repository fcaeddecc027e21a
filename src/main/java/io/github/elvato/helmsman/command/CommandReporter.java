package io.github.elvato.helmsman.command;

import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.net.Sender;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Ships observed commands together with the effects attributed to them, one message per command.
 */
public final class CommandReporter {

    private final Executor mainThread;
    private final Sender connection;
    private final Set<String> excluded;
    private final Set<String> fullArgs;
    /**
     * A plain list: queue, effect and flush all assume the same thread, the one flush is scheduled
     * on.
     */
    private final List<Messages.ObservedCommand> pending = new ArrayList<>();

    public CommandReporter(Executor mainThread, Sender connection, Set<String> excluded, Set<String> fullArgs) {
        this.mainThread = mainThread;
        this.connection = connection;
        this.excluded = excluded;
        this.fullArgs = fullArgs;
    }

    /** Gates, redacts and buffers a dispatched command. */
    public void watch(String source, UUID uuid, String name, boolean op, String line, boolean blocked,
                      String commandName, List<String> aliases, boolean pluginOwned) {
        final String label = CommandFilter.label(line);
        if (!CommandFilter.shouldReport(label, commandName, aliases, excluded)) {
            return;
        }
        final String reported = CommandFilter.reported(line, commandName, aliases, pluginOwned, fullArgs);
        // The effects list is mutable because effect appends to it until the flush.
        queue(new Messages.ObservedCommand(source, uuid, name, op, reported, blocked, new ArrayList<>()));
    }

    /**
     * Logs an F3+F4 game mode switch, which never fires the command, as the command it stands for, flagged with
     * {@code (F3+F4)}.
     */
    public void gameModeSwitched(UUID uuid, String name, boolean op, String mode) {
        // Goes through the same gate and redaction as a typed command; as vanilla "gamemode", not
        // plugin-owned, it is reported whole.
        watch("player", uuid, name, op, switcherLine(mode), false, "gamemode", List.of(), false);
    }

    /** The audit line for an F3+F4 switch. */
    static String switcherLine(String mode) {
        return "/gamemode " + mode + " (F3+F4)";
    }

    /** Buffers a command; the first one buffered schedules a flush on the main thread. */
    void queue(Messages.ObservedCommand command) {
        // Only the empty-to-non-empty step schedules, so a burst of commands before the flush runs
        // shares a single flush.
        final boolean first = pending.isEmpty();
        pending.add(command);
        if (first) {
            mainThread.execute(this::flush);
        }
    }

    /** Attaches an effect to the most recently buffered command, if any. */
    public void effect(String kind, UUID target, String targetName, String detail) {
        if (!pending.isEmpty()) {
            // Once the buffer is flushed, an effect has nothing to attach to and is dropped.
            pending.getLast().effects().add(new Messages.Effect(kind, target, targetName, detail));
        }
    }

    /** Sends the buffered commands in order and clears the buffer. */
    public void flush() {
        for (final var o : pending) {
            // Each supplier holds its own command, so clearing the list afterwards does not lose
            // messages built later.
            connection.send("command.observed", () -> Messages.commandObserved(o));
        }
        pending.clear();
    }
}
