// Stand-in for the game server: the profile ban list, kept in memory; expired bans no longer count.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.BanEntry;
import org.bukkit.ban.ProfileBanList;

final class Bans implements ProfileBanList {

    private record Entry(String reason, String source, Date expiration) implements BanEntry<PlayerProfile> {
        @Override
        public Date getExpiration() {
            return expiration;
        }

        @Override
        public String getSource() {
            return source;
        }

        @Override
        public String getReason() {
            return reason;
        }
    }

    // Profiles are equal by id.
    private final Map<PlayerProfile, Entry> entries = new ConcurrentHashMap<>();

    @Override
    public boolean isBanned(PlayerProfile target) {
        return getBanEntry(target) != null;
    }

    @Override
    public BanEntry<PlayerProfile> getBanEntry(PlayerProfile target) {
        Entry entry = entries.get(target);
        if (entry != null && entry.expiration() != null && !entry.expiration().after(new Date())) {
            entries.remove(target, entry);
            return null;
        }
        return entry;
    }

    @Override
    public BanEntry<PlayerProfile> addBan(PlayerProfile target, String reason, Duration duration, String source) {
        Entry entry = new Entry(reason, source, duration == null ? null : Date.from(Instant.now().plus(duration)));
        // Nothing is written to disk, so bans last only as long as the process, unlike the game
        // server, which keeps them in its ban file.
        entries.put(target, entry);
        return entry;
    }

    @Override
    public void pardon(PlayerProfile target) {
        entries.remove(target);
    }
}
