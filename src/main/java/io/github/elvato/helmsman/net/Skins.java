package io.github.elvato.helmsman.net;

import java.net.URI;

/**
 * Helpers for Mojang-hosted skin textures.
 */
public final class Skins {

    private Skins() {}

    /**
     * The texture hash from a Mojang texture URL, or {@code null} if the
     * address is not a {@code textures.minecraft.net/texture/<hash>} link.
     */
    public static String id(String address) {
        URI url;
        try {
            // A null address skips parsing, and a malformed one makes URI.create throw; both end
            // as null.
            url = address == null ? null : URI.create(address);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (url == null || !"textures.minecraft.net".equals(url.getHost())
                || url.getPath() == null) {
            return null;
        }
        String path = url.getPath();
        // Any path outside /texture/ yields a value the pattern below rejects, so the result is
        // null.
        String id = path.startsWith("/texture/") ? path.substring("/texture/".length()) : "";
        // Only lowercase hex of 20 to 128 characters passes, so uppercase or a trailing path
        // segment returns null.
        return id.matches("[0-9a-f]{20,128}") ? id : null;
    }
}
