// Stand-in for Paper's API: the ban list of player profiles.
package org.bukkit.ban;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.BanList;

public interface ProfileBanList extends BanList<PlayerProfile> {}
