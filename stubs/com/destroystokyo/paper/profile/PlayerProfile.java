// Stand-in for Paper's API: a player's game profile; profiles are equal by id.
package com.destroystokyo.paper.profile;

import java.util.UUID;

import org.bukkit.profile.PlayerTextures;

public interface PlayerProfile {
    UUID getId();

    /** Null when the profile carries no name. */
    String getName();

    PlayerTextures getTextures();
}
