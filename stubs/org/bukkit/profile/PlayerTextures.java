// Stand-in for Paper's API: the textures of a player profile.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    /** Null when the profile has no skin. */
    URL getSkin();
}
