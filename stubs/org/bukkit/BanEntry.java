// Stand-in for Paper's API: one entry of a ban list.
package org.bukkit;

import java.util.Date;

public interface BanEntry<T> {
    /** Null for a permanent ban. */
    Date getExpiration();

    String getSource();

    String getReason();
}
