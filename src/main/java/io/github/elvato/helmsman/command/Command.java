package io.github.elvato.helmsman.command;

import java.util.UUID;

/**
 * One decoded panel command.
 *
 * <p>
 * Duration is minutes, null for permanent. An empty reason means "no reason". Actor is the attributed staff member.
 *
 * <p>
 * A non-null {@code provider} routes the command through that provider's own plugin instead of the built-in implementation;
 * {@code targetName} carries the player name for that path. Both are null on the built-in path.
 */
public record Command(String id, String action, UUID target, String reason, Integer durationMinutes, String actor,
        String provider, String targetName) {

    public static final int MAX_REASON = 256;

    /**
     * Built-in path: provider and targetName are null, so execute uses the platform API.
     */
    public Command(String id, String action, UUID target, String reason, Integer durationMinutes, String actor) {
        this(id, action, target, reason, durationMinutes, actor, null, null);
    }
}
