/*
 * Checks that the Discord webhook setting validates and stores a URL, masks the stored token,
 * sends test posts and an alert on a risky command, and can be removed. The HTTPS proxy system
 * properties point at a loopback socket that records the first line of each connection and then
 * closes it. Every post therefore fails, but each one shows up as a CONNECT line for the test to
 * check. The properties are cleared afterwards so other tests reach the network directly.
 */
package io.github.elvato.helmsman;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Posts go to a loopback proxy that notes the tunnel asked for and hangs up: nothing leaves the machine. */
class DiscordAlertsTest {

    @Test
    void aSavedWebhookGetsTestsAndRiskyCommandAlerts(@TempDir Path dir) throws Exception {
        BlockingQueue<String> tunnels = new LinkedBlockingQueue<>();
        // Port 0 takes any free port; the backlog of 5 and the loopback address keep the listener
        // local.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread.ofVirtual().start(() -> {
                while (!proxy.isClosed()) {
                    try (Socket s = proxy.accept()) {
                        // Only the first request line is kept, which for a tunnelled HTTPS request
                        // is its CONNECT line; closing the socket then ends the request.
                        tunnels.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    } catch (Exception closed) {
                        // The test is over.
                    }
                }
            });
            // The JDK's default proxy selector reads these properties, so they must be set before
            // the server starts sending.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            try (Running run = Running.start(dir)) {
                Running.Session owner = run.owner();
                String hook = "/api/servers/" + Files.readString(dir.resolve("server-id.txt")).strip() + "/discord-webhook";
                // A plain-http URL to another host is refused with 422.
                owner.json(422, "PUT", hook, "{\"url\":\"http://127.0.0.1:1/api/webhooks/1/x\"}");
                // The stored URL is never returned; only its last four characters come back as the
                // hint.
                assertEquals("{\"configured\":true,\"hint\":\"TOKN\",\"broken\":false,\"language\":\"en\"}", owner.json(200, "PUT", hook,
                        "{\"url\":\"https://discord.com/api/webhooks/12345678901234567890/abcdefghijklmnopqrstuvwxTOKN\"}").toString());

                // Not reached, so failed.
                assertEquals("{\"error\":\"failed\"}", owner.json(200, "POST", hook + "/test", null).toString());
                assertEquals("CONNECT discord.com:443 HTTP/1.1", tunnels.poll(5, TimeUnit.SECONDS));

                run.server.join("Steve", "127.0.0.1", true);
                // Opping a player counts as a risky command, and its alert opens a second tunnel.
                run.server.playerCommand("Steve", "/op Steve");
                assertEquals("CONNECT discord.com:443 HTTP/1.1", tunnels.poll(5, TimeUnit.SECONDS));
                owner.json(204, "DELETE", hook, null);
                // After the delete, the setting reads back as not configured.
                assertEquals(false, owner.get(hook).getAsJsonObject().get("configured").getAsBoolean());
            } finally {
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
            }
        }
    }
}
