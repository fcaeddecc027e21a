// Stand-in for Paper's API: a ban list.
package org.bukkit;

import java.time.Duration;

public interface BanList<T> {
    boolean isBanned(T target);

    BanEntry<T> getBanEntry(T target);

    /** A null duration is a permanent ban. */
    BanEntry<T> addBan(T target, String reason, Duration duration, String source);

    void pardon(T target);
}
