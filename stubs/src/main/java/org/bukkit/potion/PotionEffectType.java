// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.potion;

import java.util.HashMap;
import java.util.Map;

public class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new HashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("RESISTANCE");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("ABSORPTION");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    /**
     * Exact upper-case names; anything else gives null.
     */
    public static PotionEffectType getByName(String name) {
        // Only the four constants above resolve here; Bukkit matches any effect, in any case.
        return BY_NAME.get(name);
    }
}
