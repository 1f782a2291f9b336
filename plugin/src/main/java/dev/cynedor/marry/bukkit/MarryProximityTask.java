/*
 * Runs on the proximity timer. It prunes expired sessions every 120 ticks, re-reads the proximity
 * settings on every run, and for each couple in the index checks that both partners are online,
 * share a world and stand within the radius. Couples that qualify get the aura potion and heart
 * particles, each on its own interval measured by the tick counter.
 */
package dev.cynedor.marry.bukkit;

import dev.cynedor.marry.bukkit.model.MarriageRecord;
import dev.cynedor.marry.common.MarryCore;
import dev.cynedor.marry.common.config.ConfigManager;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Periodic aura and heart particles between online spouses sharing a world and close distance.
 */
public final class MarryProximityTask implements Runnable {
    private final MarryPlugin plugin;
    private final long periodTicks;

    /**
     * Counts server ticks: each run adds the period the timer runs with. Every interval below is
     * measured in ticks, and a check is due on the run whose counted ticks reach or pass a multiple
     * of its interval.
     */
    private long tickCounter;

    public MarryProximityTask(MarryPlugin plugin, long periodTicks) {
        this.plugin = plugin;
        this.periodTicks = periodTicks;
    }

    @Override
    public void run() {
        tickCounter += periodTicks;
        // Every 120 ticks (six seconds) removes expired proposals and divorce confirmations.
        if (tickCounter % 120L < periodTicks) {
            plugin.getSessions().pruneExpiredProposalClocks(System.currentTimeMillis());
        }
        ConfigManager cfg = MarryCore.getInstance().getConfig();
        final double radius = cfg.getDouble(12.0D, "marry", "proximity", "radius-blocks");
        // A radius of zero or less stops the aura and particles, but pruning above has already
        // run.
        if (radius <= 0.0D) {
            return;
        }
        // This is the same key onEnable uses for the timer period, but here it has no floor of 10.
        final long effectIntervalTicks = cfg.getLong(60L, "marry", "proximity", "effect-interval-ticks");
        final long particleIntervalTicks = cfg.getLong(40L, "marry", "proximity", "particle-interval-ticks");
        final boolean heartParticles = cfg.getBoolean(true, "marry", "proximity", "heart-particles");
        final String serializedEffect = cfg.getString("REGENERATION:0:120", "marry", "proximity", "potion-effect");
        // The effect string is parsed on every run, so a bad value simply yields no effect.
        final ProximityFormula formula = ProximityFormula.parse(serializedEffect, effectIntervalTicks);

        final MarriageDataStore store = plugin.getDataStore();
        final double radiusSquared = radius * radius;

        final Set<String> activeKeys = plugin.getProximityIndex().snapshotActiveMarriageKeys();
        for (String key : activeKeys) {
            // A key can outlive its marriage, and such stale entries are skipped.
            final MarriageRecord record = store.getMarriageRecordByKey(key);
            if (record == null) {
                continue;
            }
            final Player a = resolveOnline(record.getPartnerA());
            final Player b = resolveOnline(record.getPartnerB());
            if (a == null || b == null) {
                continue;
            }
            if (!a.getWorld().equals(b.getWorld()) || radiusSquared <= 0.0D) {
                continue;
            }
            // Squared distances avoid a square root. A radius of 12 gives 144, so partners 10
            // blocks apart (100) qualify.
            if (a.getLocation().distanceSquared(b.getLocation()) > radiusSquared) {
                continue;
            }
            if (formula.effect != null && effectIntervalTicks > 0L && tickCounter % effectIntervalTicks < periodTicks) {
                maybeApplyAura(a, formula);
                maybeApplyAura(b, formula);
            }
            // If the interval is shorter than the period, the remainder is always below the period
            // and every run is due. For example, an interval of 40 with a period of 60 fires on
            // every run.
            if (heartParticles && particleIntervalTicks > 0L && tickCounter % particleIntervalTicks < periodTicks) {
                Location midpoint = midpoint(a.getLocation(), b.getLocation());
                Compatibility.playHeartBurst(midpoint, plugin.getLogger());
            }
        }
    }

    /**
     * Players in creative or spectator mode are skipped. With force set, the effect replaces any
     * existing effect of the same type.
     */
    private static void maybeApplyAura(Player p, ProximityFormula formula) {
        if (p == null || !p.isOnline() || formula.effect == null) {
            return;
        }
        if (p.getGameMode().equals(GameMode.CREATIVE) || p.getGameMode().equals(GameMode.SPECTATOR)) {
            return;
        }
        p.addPotionEffect(formula.effect, true);
    }

    /**
     * Averages the two positions and lifts the point 1.1 blocks. It uses a's world, since the
     * caller has already checked both worlds match.
     */
    private static Location midpoint(Location a, Location b) {
        return new Location(
                a.getWorld(),
                (a.getX() + b.getX()) / 2.0D,
                (a.getY() + b.getY()) / 2.0D + 1.1D,
                (a.getZ() + b.getZ()) / 2.0D
        );
    }

    /**
     * getPlayer returns null for players who are offline.
     */
    private Player resolveOnline(UUID id) {
        return plugin.getServer().getPlayer(id);
    }

    /**
     * Wraps the parsed aura effect, or null when the setting is blank or cannot be parsed.
     */
    private static final class ProximityFormula {
        private final PotionEffect effect;

        private ProximityFormula(PotionEffect built) {
            effect = built;
        }

        /**
         * Expects TYPE[:amplifier[:duration]]. The default duration is max(interval × 4, 120), and
         * a configured duration can only raise it. With the default "REGENERATION:0:120" and an
         * interval of 60, the duration is max(240, 120) = 240 ticks at amplifier 0. Any exception
         * yields no effect.
         */
        static ProximityFormula parse(String serialized, long intervalTicksHint) {
            if (serialized == null || serialized.trim().isEmpty()) {
                return new ProximityFormula(null);
            }
            String trimmed = serialized.trim();
            try {
                String[] parts = trimmed.split(":");
                PotionEffectType type = resolveType(parts[0]);
                int amplifier = 0;
                int duration = Math.max((int) (intervalTicksHint * 4L), 120);
                if (parts.length > 1) {
                    amplifier = Integer.parseInt(parts[1]);
                }
                if (parts.length > 2) {
                    duration = Math.max(duration, Integer.parseInt(parts[2]));
                }
                duration = Math.max(duration, 60);
                return new ProximityFormula(new PotionEffect(type, duration, amplifier));
            } catch (Exception ignored) {
                return new ProximityFormula(null);
            }
        }

        /**
         * Tries the upper-cased name first, then the name as written. An unknown name throws, and
         * parse catches it.
         */
        private static PotionEffectType resolveType(String token) throws IllegalArgumentException {
            String cleaned = token.trim();
            PotionEffectType byCanonical = PotionEffectType.getByName(cleaned.toUpperCase(Locale.US));
            if (byCanonical != null) {
                return byCanonical;
            }
            PotionEffectType loose = PotionEffectType.getByName(cleaned);
            if (loose != null) {
                return loose;
            }
            throw new IllegalArgumentException(cleaned);
        }
    }
}
