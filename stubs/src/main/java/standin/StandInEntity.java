// Stand-in for a Bukkit server's entities (none can be had here): a name, an id and a place.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

public abstract class StandInEntity implements Entity {
    protected final StandInServer server;
    private final String name;
    private final UUID id;
    private Location location;

    StandInEntity(StandInServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /**
     * A copy, so callers cannot move the entity by changing it.
     */
    @Override
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    @Override
    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    @Override
    public boolean teleport(Location to) {
        // The move never fails and fires no event here, where Bukkit fires PlayerTeleportEvent for
        // players and can return false.
        location = to.clone();
        return true;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    @Override
    public boolean hasPermission(String node) {
        // Every node is denied, even one whose plugin.yml default grants it, unlike on Bukkit.
        return false;
    }

    /**
     * What {@code <name> hit <target> arrow} shoots.
     */
    static final class Arrow extends StandInEntity implements Projectile {
        private final Player shooter;

        Arrow(StandInServer server, Player shooter) {
            super(server, "Arrow", UUID.randomUUID(), shooter.getLocation());
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }

    static final class Dropped extends StandInEntity implements Item {
        Dropped(StandInServer server, Location location) {
            super(server, "Item", UUID.randomUUID(), location);
        }
    }
}
