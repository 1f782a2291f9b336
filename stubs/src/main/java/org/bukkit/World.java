// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    List<Player> getPlayers();

    Item dropItemNaturally(Location location, ItemStack item);

    void playEffect(Location location, Effect effect, int data);

    void spawnParticle(Particle particle, Location location, int count);
}
