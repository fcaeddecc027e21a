package io.github.elvato.helmsman.local;

import io.github.elvato.helmsman.command.Command;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/** Runs a command and reports its outcome. */
@FunctionalInterface
public interface CommandRunner {

    /** Executes the command; the future completes with an outcome word. */
    CompletableFuture<String> run(Command command);

    /**
     * Runs the command on the given thread; if it has not started within the deadline, the
     * future completes with "timeout" and the command is not run.
     */
    static CommandRunner onThread(
            Executor serverThread,
            Function<Command, String> execute,
            long timeoutMillis) {
        return command -> {
            var done = new CompletableFuture<String>();
            // Whichever side sets this first is the only one that completes the future.
            var claimed = new AtomicBoolean();
            // Exactly one completion wins: a late server thread must not overwrite a recorded
            // 'timeout', and the watchdog must not finish a command that already started.
            serverThread.execute(() -> {
                // When the watchdog got here first, the command is skipped entirely.
                if (claimed.compareAndSet(false, true)) {
                    try {
                        done.complete(execute.apply(command));
                    } catch (RuntimeException e) {
                        done.completeExceptionally(e);
                    }
                }
            });
            // The clock starts at submission, so the deadline covers only the wait for the server
            // thread; a command that has started is never cut off.
            CompletableFuture.delayedExecutor(
                            timeoutMillis, TimeUnit.MILLISECONDS)
                    .execute(() -> {
                        if (claimed.compareAndSet(false, true)) done.complete("timeout");
                    });
            return done;
        };
    }
}
