package io.github.elvato.helmsman.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs a failure in full (stack trace included) at most once a minute per kind, and as a plain
 * reason in between, so repeated failures cannot bury the server log.
 */
public final class FailureLog {

	static final long STACK_EVERY_MILLIS = 60_000;

	private final Logger log;
	private final LongSupplier clock;
	private final Map<String, Long> lastStack = new ConcurrentHashMap<>();

	public FailureLog(Logger log, LongSupplier clock) {
		this.log = log;
		this.clock = clock;
	}

	public void warn(String kind, String message, Throwable error) {
		long now = clock.getAsLong();
		Long last = lastStack.get(kind);
		// Only a full log moves lastStack, so the minute counts from the last stack trace.
		// Example: a full trace at 0 means a failure at 59_999 gets the short line and one at
		// 60_000 gets the full trace again.
		if (last != null && now - last < STACK_EVERY_MILLIS) {
			log.warning(message + " (" + error + "; stack trace at most once a minute)");
			return;
		}
		// Each kind keeps its own timer, so one noisy kind cannot hide the stack trace of another.
		lastStack.put(kind, now);
		log.log(Level.WARNING, message, error);
	}
}
