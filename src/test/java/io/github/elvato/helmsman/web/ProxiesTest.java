/*
 * Checks that Proxies believes forwarded client addresses and the HTTPS flag only from peers
 * inside its configured addresses or CIDR ranges. It also checks that the forwarded list is read
 * from the right past trusted hops, and that malformed entries are rejected with
 * IllegalArgumentException.
 */
package io.github.elvato.helmsman.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProxiesTest {

    private static InetAddress ip(String text) {
        return Proxies.literal(text);
    }

    @Test
    void forwardedHeadersCountOnlyFromTrustedPeers() {
        Proxies proxies = new Proxies(List.of("10.0.0.0/8", " 192.168.1.5 ", "fd00::/8"));
        assertEquals("203.0.113.9", proxies.clientIp(ip("203.0.113.9"), "1.2.3.4"));
        assertEquals("1.2.3.4", proxies.clientIp(ip("10.20.30.40"), "1.2.3.4"));
        assertEquals("1.2.3.4", proxies.clientIp(ip("fd12::1"), "1.2.3.4"));
        assertEquals("192.168.1.6", proxies.clientIp(ip("192.168.1.5"), "192.168.1.6"));
        assertEquals("10.0.0.1", proxies.clientIp(ip("10.0.0.1"), null));
        assertTrue(proxies.forwardedHttps(ip("10.0.0.1"), " HTTPS"));
        assertFalse(proxies.forwardedHttps(ip("11.0.0.1"), "https"));
    }

    @Test
    void theForwardedListIsWalkedFromTheRightPastTrustedHops() {
        Proxies proxies = new Proxies(List.of("10.0.0.0/8"));
        InetAddress peer = ip("10.0.0.1");
        // A client may forge the left part; only the hop the trusted proxies saw counts.
        assertEquals("5.6.7.8", proxies.clientIp(peer, "1.1.1.1, 5.6.7.8, 10.1.1.1"));
        assertEquals("10.2.2.2", proxies.clientIp(peer, "10.2.2.2, ,10.1.1.1"));
        // The first untrusted entry is returned as written, even when it is no address.
        assertEquals("unknown", proxies.clientIp(peer, "1.1.1.1,unknown,10.1.1.1"));
    }

    @Test
    void anEntryThatIsNoAddressOrRangeIsRejected() {
        // The entries are, in order, a host name, a prefix over 32, a prefix that is not a number,
        // an IPv6 prefix over 128, only three octets, and an octet over 255.
        for (String bad : List.of("localhost", "10.0.0.0/33", "10.0.0.0/x", "::1/129", "1.2.3", "256.1.1.1")) {
            assertThrows(IllegalArgumentException.class, () -> new Proxies(List.of(bad)), bad);
        }
    }
}
