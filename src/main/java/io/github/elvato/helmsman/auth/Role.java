package io.github.elvato.helmsman.auth;

import java.util.Locale;

/**
 * The staff roles, ordered: each is a superset of the one below it.
 */
public enum Role {
    VIEWER,
    MODERATOR,
    ADMIN,
    OWNER;

    /** The lowercase form the web uses. */
    public String wire() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Role fromWire(String wire) {
        return valueOf(wire.toUpperCase(Locale.ROOT));
    }

    /**
     * Relies on declaration order: reordering the constants changes every permission check.
     * OWNER.atLeast(ADMIN) is true, VIEWER.atLeast(MODERATOR) false.
     */
    public boolean atLeast(Role other) {
        return compareTo(other) >= 0;
    }
}
