package io.github.elvato.helmsman.web;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** The reverse proxies whose X-Forwarded-* headers are believed. */
public final class Proxies {

    /** An address range: the first {@code bits} bits of {@code network}. */
    private record Range(byte[] network, int bits) {
        boolean contains(InetAddress address) {
            byte[] a = address.getAddress();
            if (a.length != network.length) {
                return false;
            }
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((a[i / 8] & mask) != (network[i / 8] & mask)) {
                    return false;
                }
            }
            return true;
        }
    }

    private final List<Range> trusted = new ArrayList<>();

    /** Each entry is an IP address or a CIDR range such as 10.0.0.0/8; anything else is rejected. */
    public Proxies(List<String> entries) {
        for (String entry : entries) {
            String text = entry.trim();
            int slash = text.indexOf('/');
            InetAddress address = literal(slash < 0 ? text : text.substring(0, slash));
            if (address == null) {
                throw new IllegalArgumentException("web.trusted-proxies: not an IP address or range: " + entry);
            }
            int max = address.getAddress().length * 8;
            int bits = max;
            if (slash >= 0) {
                try {
                    bits = Integer.parseInt(text.substring(slash + 1));
                } catch (NumberFormatException e) {
                    bits = -1;
                }
                if (bits < 0 || bits > max) {
                    throw new IllegalArgumentException("web.trusted-proxies: bad prefix length in " + entry);
                }
            }
            trusted.add(new Range(address.getAddress(), bits));
        }
    }

    /**
     * The client's address: the peer's own unless the peer is a trusted proxy; then the
     * forwarded list is read from the right, past every trusted hop.
     */
    public String clientIp(InetAddress peer, String xForwardedFor) {
        String client = peer.getHostAddress();
        if (!trusted(peer) || xForwardedFor == null) {
            return client;
        }
        String[] hops = xForwardedFor.split(",");
        for (int i = hops.length - 1; i >= 0; i--) {
            String hop = hops[i].trim();
            if (hop.isEmpty()) {
                continue;
            }
            InetAddress address = literal(hop);
            if (address == null) {
                // Not an address: what the proxy recorded is all there is.
                return hop;
            }
            client = address.getHostAddress();
            if (!trusted(address)) {
                return client;
            }
        }
        // Every hop is trusted: the leftmost one is the client.
        return client;
    }

    /** Whether a trusted proxy reports that the client used HTTPS. */
    public boolean forwardedHttps(InetAddress peer, String proto) {
        return proto != null && trusted(peer) && "https".equalsIgnoreCase(proto.trim());
    }

    private boolean trusted(InetAddress address) {
        for (Range range : trusted) {
            if (range.contains(address)) {
                return true;
            }
        }
        return false;
    }

    /** An IPv4 or IPv6 literal as an address, or null; never a name lookup. */
    static InetAddress literal(String text) {
        try {
            if (text.indexOf(':') >= 0) {
                // With a colon the runtime parses an IPv6 literal and fails rather than looking up.
                return InetAddress.getByName(text.startsWith("[") ? text : "[" + text + "]");
            }
            String[] parts = text.split("\\.", -1);
            if (parts.length != 4) {
                return null;
            }
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (!parts[i].matches("[0-9]{1,3}")) {
                    return null;
                }
                int n = Integer.parseInt(parts[i]);
                if (n > 255) {
                    return null;
                }
                bytes[i] = (byte) n;
            }
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
