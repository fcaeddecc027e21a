// Stand-in for Paper's API: the kinds of ban list.
package io.papermc.paper.ban;

import org.bukkit.ban.ProfileBanList;

public final class BanListType<T> {
    /**
     * Paper also defines an IP constant.
     */
    public static final BanListType<ProfileBanList> PROFILE = new BanListType<>();

    private BanListType() {}
}
