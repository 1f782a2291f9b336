/*
 * Plays a celebration for two players: a heart particle burst halfway between them, and a level-up
 * sound for each of them. Particle, Effect and Sound constants are resolved by name through
 * reflection, so one jar can run on servers whose enums differ. Particles go through a chain:
 * Particle.HEART, then HEART_RED, then the legacy Effect.HEART. Every failure is logged at FINE
 * level and swallowed, so a celebration never throws to its caller.
 */
package dev.cynedor.marry.bukkit;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Lightweight compatibility helpers for a single Bukkit/Spigot/Paper jar.
 */
public final class Compatibility {

    /**
     * Holds static helpers only, so it has no instances.
     */
    private Compatibility() { }

    /**
     * Friendly particle trail plus a soft celebrate sound if the API supports it.
     */
    public static void playMarriageCelebrate(Player playerA, Player playerB, Logger log) {
        if (playerA == null || playerB == null) return;
        Location mid = midpoint(playerA.getLocation(), playerB.getLocation());
        playFriendlyParticles(mid, log);
        playHappySound(playerA, log);
        playHappySound(playerB, log);
    }

    /**
     * Heart-style particle burst at the given location.
     */
    public static void playHeartBurst(Location mid, Logger log) {
        playFriendlyParticles(mid, log);
    }

    /**
     * Players in different worlds get a copy of the first location. Otherwise the point is the
     * average raised one block: (0,64,0) and (10,66,4) give (5,66,2).
     */
    private static Location midpoint(Location a, Location b) {
        if (!a.getWorld().equals(b.getWorld())) {
            return a.clone();
        }
        return new Location(
                a.getWorld(),
                (a.getX() + b.getX()) / 2.0,
                (a.getY() + b.getY()) / 2.0 + 1.0,
                (a.getZ() + b.getZ()) / 2.0
        );
    }

    private static void playFriendlyParticles(Location mid, Logger log) {
        if (mid == null || mid.getWorld() == null) return;

        // Each attempt spawns 18 particles. A false result means the constant or method was
        // missing, and the next option is tried.
        if (spawnParticleViaReflection(mid.getWorld(), "HEART", mid, 18, log)) {
            return;
        }
        if (spawnParticleViaReflection(mid.getWorld(), "HEART_RED", mid, 18, log)) {
            return;
        }
        playLegacyEffect(mid, log);
    }

    @SuppressWarnings("unchecked")
    private static void playLegacyEffect(Location mid, Logger log) {
        try {
            Class<?> effectClass = Class.forName("org.bukkit.Effect");
            Object hearts = Enum.valueOf((Class) effectClass, "HEART");
            mid.getWorld().playEffect(mid, (Effect) hearts, 0);
        } catch (Exception exception) {
            log.log(Level.FINE, "Marry could not spawn legacy heart/healer effect fallback.", exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean spawnParticleViaReflection(World world, String particleConstant, Location location, int amount, Logger log) {
        try {
            Class<?> particleClass = Class.forName("org.bukkit.Particle");
            Object particleEnum = Enum.valueOf((Class) particleClass, particleConstant);
            Method spawn = world.getClass().getMethod("spawnParticle", particleClass, Location.class, int.class);
            spawn.invoke(world, particleEnum, location, amount);
            return true;
        } catch (Throwable throwable) {
            log.log(Level.FINE, "Particle " + particleConstant + " unavailable for this server version.", throwable);
            return false;
        }
    }

    /**
     * Offline players are skipped. The sound plays at the player's own location with volume 1.0
     * and pitch 1.2.
     */
    private static void playHappySound(Player player, Logger log) {
        if (player == null || !player.isOnline()) return;
        try {
            Class<?> soundClass = Class.forName("org.bukkit.Sound");
            Object levelUp = firstExistingSound(log, soundClass, "LEVEL_UP", "ENTITY_PLAYER_LEVELUP");
            if (levelUp == null) return;
            Method playSound = Player.class.getMethod("playSound", Location.class, soundClass, float.class, float.class);
            playSound.invoke(player, player.getLocation(), levelUp, 1.0f, 1.2f);
        } catch (Throwable throwable) {
            log.log(Level.FINE, "Marry celebrate sound unavailable on this version.", throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object firstExistingSound(Logger log, Class<?> soundClass, String... names) {
        for (String name : names) {
            try {
                return Enum.valueOf((Class) soundClass, name);
            } catch (Exception ignored) {
                // try next name
            }
        }
        log.fine("Marry fallback sound unavailable on this version.");
        return null;
    }
}
