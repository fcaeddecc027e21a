/*
 * Reports which of the given accounts are on the server's profile ban list, through banned with a
 * predicate that builds a nameless profile for each id.
 */
package io.github.elvato.helmsman.alts;

import io.papermc.paper.ban.BanListType;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.ban.ProfileBanList;

/** Locally banned accounts, by the server's own ban list, not Mojang's. */
public final class BanCheck {

    private BanCheck() {}

    public static List<UUID> onServer(List<UUID> accounts) {
        final ProfileBanList bans = Bukkit.getBanList(BanListType.PROFILE);
        return banned(accounts, id -> bans.isBanned(Bukkit.createProfile(id, null)));
    }

    static List<UUID> banned(List<UUID> accounts, Predicate<UUID> isBanned) {
        // Duplicates are removed before testing, so each id is checked and returned once, in
        // first-seen order.
        return accounts.stream().distinct().filter(isBanned).toList();
    }
}
