package io.github.elvato.helmsman.metrics;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.destroystokyo.paper.event.server.ServerTickStartEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * The profiler's tick hooks: pure listeners that mark the start and end of
 * each server tick on the {@link TickProfiler}.
 */
public final class TickEvents implements Listener {
    private final TickProfiler profiler;

    public TickEvents(TickProfiler profiler) {
        this.profiler = profiler;
    }

    /**
     * LOWEST runs before other handlers, so the start stamp comes before their work in the tick.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onTickStart(ServerTickStartEvent event) {
        profiler.tickStarted();
    }

    // MONITOR runs after every other handler, so their work still counts as
    // part of the tick.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onTickEnd(ServerTickEndEvent event) {
        profiler.tickEnded();
    }
}
