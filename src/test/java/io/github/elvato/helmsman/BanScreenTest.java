/*
 * Checks that a player banned in-game is refused on the next login with the expected ban screen. A
 * listener is registered for the login validation event to capture the kick message, one staff
 * player bans another, and the refused rejoin is compared against the exact plain text of that
 * message.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;

import java.nio.file.Path;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BanScreenTest {

    /** Keeps the final kick message of each refused login. */
    public static final class Refusals implements Listener {
        /**
         * volatile so the value written by the thread that fires the event is visible to the
         * test's thread.
         */
        volatile String last;

        /**
         * MONITOR priority runs after the other handlers, so the message seen here is the final
         * one.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onValidate(PlayerConnectionValidateLoginEvent event) {
            if (event.getKickMessage() != null) {
                last = PlainTextComponentSerializer.plainText().serialize(event.getKickMessage());
            }
        }
    }

    @Test
    void aBannedPlayersLoginGetsTheStyledBanScreen(@TempDir Path dir) throws Exception {
        try (Running run = Running.start(dir)) {
            Refusals refusals = new Refusals();
            // The listener is registered under the first plugin in the manager's list.
            run.server.getPluginManager().registerEvents(refusals, run.server.getPluginManager().getPlugins()[0]);
            // Only Steve joins with the last flag set to true, and he is the one who issues the
            // ban.
            run.server.join("Steve", "127.0.0.1", true);
            run.server.join("Alex", "127.0.0.1", false);
            run.server.playerCommand("Steve", "/ban Alex griefing at spawn");

            // A refused login yields null from join.
            assertNull(run.server.join("Alex", "127.0.0.1", false));
            // The text must match exactly, including the two spaces after each label.
            assertEquals("You are banned\n\nReason:  griefing at spawn\nBy:  Steve\nEnds:  Never", refusals.last);
        }
    }
}
