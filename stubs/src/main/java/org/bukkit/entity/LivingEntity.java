// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    boolean addPotionEffect(PotionEffect effect, boolean force);
}
