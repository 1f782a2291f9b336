// Stand-in for a Bukkit server's world (none can be had here): who is in it, and effects printed.
// Public, because the plug-in finds spawnParticle on this class by reflection.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> here = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                here.add(player);
            }
        }
        return here;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        server.print(name, "drops " + item + " at " + location);
        // Nothing is spawned: the drop is only printed, and the returned item sits at the exact
        // location, with none of a server's random scatter.
        return new StandInEntity.Dropped(server, location);
    }

    @Override
    public void playEffect(Location location, Effect effect, int data) {
        server.print(name, "effect " + effect + " at " + location);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
        server.print(name, "particle " + particle + " x" + count + " at " + location);
    }
}
