// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    void giveExp(int amount);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
