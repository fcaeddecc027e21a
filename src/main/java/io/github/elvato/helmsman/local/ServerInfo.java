package io.github.elvato.helmsman.local;

/** The server's display name and versions. */
public record ServerInfo(String name, String mcVersion, String pluginVersion) {

    /** Longest display name kept. */
    static final int MAX_NAME = 64;
    private static final String FALLBACK = "Minecraft server";

    /** Derives the display name: first line of the legacy MOTD with §x codes
     *  stripped, trimmed and shortened, and the fallback when that's empty.
     *  `legacyMotd` may be null. */
    public static ServerInfo of(String legacyMotd, String mcVersion, String pluginVersion) {
        String motd = legacyMotd == null ? "" : legacyMotd;
        // Each § and the char after it are dropped, and the limit of 2 keeps only the first line.
        // Example: "§aHello\nWorld" gives "Hello".
        String line = motd.replaceAll("§.", "").split("\n", 2)[0].strip();
        String name = line.isEmpty() ? FALLBACK
                : line.substring(0, Math.min(line.length(), MAX_NAME)).strip();
        return new ServerInfo(name, mcVersion, pluginVersion);
    }
}
