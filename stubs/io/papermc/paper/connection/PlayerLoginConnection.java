// Stand-in for Paper's API: a connection in the login phase.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface PlayerLoginConnection extends PlayerConnection {
    PlayerProfile getAuthenticatedProfile();
}
