// Stand-in for the Bukkit API (no registry here serves it): a handful of materials.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    STONE,
    DIRT,
    BREAD,
    CAKE,
    DIAMOND,
    EMERALD,
    GOLD_INGOT,
    IRON_INGOT;

    /**
     * Ignores case and a "minecraft:" prefix; unknown names give null.
     */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key.replace(' ', '_'));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
