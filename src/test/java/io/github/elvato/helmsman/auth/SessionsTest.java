/*
 * Unit test of Sessions over a Store in a temporary SQLite file, with time taken from an
 * AtomicLong so that expiry and extension can be stepped exactly. It creates sessions from Grants
 * and looks them up by cookie and key. It checks that touch renews only once EXTEND_EVERY_MILLIS
 * has passed, and that an untouched session stops being found at its expiry.
 */
package io.github.elvato.helmsman.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.elvato.helmsman.store.Store;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionsTest {

    @Test
    void aSessionNeedsItsKeyAndExpiresUnlessTouched(@TempDir Path dir) throws Exception {
        // A manual clock starting at 1,000,000 ms; Sessions reads it through clock::get.
        AtomicLong clock = new AtomicLong(1_000_000);
        try (Store store = Store.open(dir.resolve("s.db"), Logger.getLogger("test"))) {
            Sessions sessions = new Sessions(store, clock::get);
            Sessions.SignIn alex = sessions.create(new Grant("a-uuid", "Alex", Role.MODERATOR));
            Sessions.SignIn other = sessions.create(new Grant("b-uuid", "Bob", Role.VIEWER));
            Sessions.Session found = sessions.find(alex.cookie(), alex.key()).orElseThrow();
            assertEquals(Role.MODERATOR, found.role());
            // A new session expires TTL_MILLIS after its creation.
            assertEquals(1_000_000 + Sessions.TTL_MILLIS, found.expiresAt());
            // The cookie with another session's key, or with none, finds nothing.
            assertTrue(sessions.find(alex.cookie(), other.key()).isEmpty());
            assertTrue(sessions.find(alex.cookie(), null).isEmpty());

            clock.addAndGet(Sessions.EXTEND_EVERY_MILLIS - 1);
            // One millisecond short of EXTEND_EVERY_MILLIS, touch returns the same object, so
            // nothing is renewed.
            assertSame(found, sessions.touch(found));
            clock.addAndGet(1);
            // At exactly EXTEND_EVERY_MILLIS, touch returns a new Session whose expiry is reset to
            // now plus TTL_MILLIS.
            Sessions.Session touched = sessions.touch(found);
            assertNotSame(found, touched);
            assertEquals(clock.get() + Sessions.TTL_MILLIS, touched.expiresAt());

            // Bob's untouched session ends at its expiry; Alex's was extended.
            clock.set(1_000_000 + Sessions.TTL_MILLIS);
            sessions.create(new Grant(null, "Console", Role.OWNER)); // after the touch's write
            // The clock now equals Bob's expiresAt, and he is no longer found, so a session counts
            // only while the time is before its expiry.
            assertTrue(sessions.find(other.cookie(), other.key()).isEmpty());
            // Alex's expiry moved to 1,000,000 + EXTEND_EVERY_MILLIS + TTL_MILLIS, which is still
            // ahead of the clock.
            assertTrue(sessions.find(alex.cookie(), alex.key()).isPresent());
        }
    }
}
