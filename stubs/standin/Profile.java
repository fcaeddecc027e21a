// Stand-in for the game server: a player profile, equal to any profile with the same id; offline profiles have no skin.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerTextures;

final class Profile implements PlayerProfile {
    private final UUID id;
    private final String name;

    Profile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return () -> null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerProfile p && Objects.equals(id, p.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
