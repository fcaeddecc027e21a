package io.github.elvato.helmsman.auth;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * One-time login links held in memory. A restart invalidates them, which only ever denies.
 */
public final class LoginLinks {

    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms.
     */
    public static final long TTL_MILLIS = 5 * 60 * 1000L;

    private record Pending(Grant grant, long expiresAt) {}

    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public LoginLinks(LongSupplier clock) {
        this.clock = clock;
    }

    public String create(Grant grant) {
        final long now = clock.getAsLong();
        // Expired links are swept only here, so stale entries linger until the next create.
        pending.values().removeIf(p -> p.expiresAt() <= now);
        final String token = Tokens.create();
        // The map is keyed by Tokens.key of the token; the raw token goes back to the caller only.
        pending.put(Tokens.key(token), new Pending(grant, now + TTL_MILLIS));
        return token;
    }

    /** Redeems and kills the token: a link signs in exactly once. */
    public Optional<Grant> consume(String token) {
        // Removed before the expiry check, so an expired token is discarded too and any second
        // attempt finds nothing.
        final Pending p = pending.remove(Tokens.key(token));
        return p != null && p.expiresAt() > clock.getAsLong() ? Optional.of(p.grant()) : Optional.empty();
    }
}
