package io.github.elvato.helmsman.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.elvato.helmsman.net.Messages;
import io.github.elvato.helmsman.store.Store;

/**
 * Commands run in-game, on the server itself.
 *
 * <p>The plugin forwards a message for every command it observes, together with the effects the
 * server recorded for it. Each command is written as one {@code ingame.command} audit row carrying
 * those effects.</p>
 */
public final class LocalCommandLog {

    private final LocalHub hub;
    private final Store store;

    public LocalCommandLog(LocalHub hub, Store store) {
        this.hub = hub;
        this.store = store;
    }

    public void listen() {
        hub.observe("command.observed", this::onCommand);
    }

    /**
     * Runs on the hub's worker thread as a command.observed observer. A runtime failure here is
     * logged by the hub and the command leaves no row.
     */
    private void onCommand(JsonObject data) {
        Messages.ObservedCommand c = Messages.commandObserved(data);

        JsonObject params = new JsonObject();
        params.addProperty("source", c.source());
        params.addProperty("mc_name", c.name());
        params.addProperty("command", c.command());

        JsonArray effects = new JsonArray();
        for (Messages.Effect e : c.effects()) {
            JsonObject o = new JsonObject();
            o.addProperty("kind", e.kind());
            // Every effect must carry a target. A null one throws before anything is written.
            o.addProperty("target_uuid", e.target().toString());
            o.addProperty("target_name", e.targetName());
            o.addProperty("detail", e.detail());
            effects.add(o);
        }
        params.add("effects", effects);

        // Stored with the row rather than recomputed when the row is read.
        JsonArray risky = new JsonArray();
        CommandRisk.reasons(c.command(), c.blocked()).forEach(risky::add);
        params.add("risky", risky);

        // rejected  — the command was blocked
        // issued    — no effects were recorded for it
        // succeeded — it recorded at least one effect
        String outcome = c.blocked() ? "rejected"
                : c.effects().isEmpty() ? "issued"
                : "succeeded";

        String player = c.uuid() == null ? null : c.uuid().toString();
        // target: the player's uuid when there is one, otherwise the source.
        AuditLog.Entry entry = new AuditLog.Entry(
                player, c.name(), null, "ingame.command",
                player != null ? player : c.source(), params, null);

        // Stamped when the command is handled, not when the write completes.
        long at = hub.now();
        store.write(conn -> {
            AuditLog.insert(conn, at, entry, outcome);
            return null;
        }).thenRun(() -> hub.audited(entry, outcome));
    }
}
