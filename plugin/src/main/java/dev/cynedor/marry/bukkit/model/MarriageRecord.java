/*
 * Holds one marriage: a key, the two partner UUIDs, a start time, a changeable partner PvP flag
 * and a changeable home. createKey builds an order-independent key from two UUIDs, so looking up
 * from either partner yields the same string. partnerOf and involves answer membership questions
 * against the two stored UUIDs. The constructor does not check that the given key matches
 * createKey for its partners.
 */
package dev.cynedor.marry.bukkit.model;

import java.util.UUID;

/**
 * Marriage metadata between two partners.
 */
public final class MarriageRecord {
    private final String key;
    private final UUID partnerA;
    private final UUID partnerB;
    private final long marriedSinceMillis;
    private boolean pvpBetweenPartners;
    private MarriageHome home;

    public MarriageRecord(
            String key,
            UUID partnerA,
            UUID partnerB,
            long marriedSinceMillis,
            boolean pvpBetweenPartners,
            MarriageHome home
    ) {
        this.key = key;
        this.partnerA = partnerA;
        this.partnerB = partnerB;
        this.marriedSinceMillis = marriedSinceMillis;
        this.pvpBetweenPartners = pvpBetweenPartners;
        this.home = home;
    }

    /**
     * Ordering by UUID.compareTo makes createKey(a, b) equal createKey(b, a); the smaller UUID
     * comes first, joined with "_".
     */
    public static String createKey(UUID first, UUID second) {
        if (first.compareTo(second) < 0) {
            return first.toString() + "_" + second.toString();
        }
        return second.toString() + "_" + first.toString();
    }

    public String getKey() {
        return key;
    }

    public UUID getPartnerA() {
        return partnerA;
    }

    public UUID getPartnerB() {
        return partnerB;
    }

    public long getMarriedSinceMillis() {
        return marriedSinceMillis;
    }

    public boolean isPvpBetweenPartners() {
        return pvpBetweenPartners;
    }

    public void setPvpBetweenPartners(boolean pvpBetweenPartners) {
        this.pvpBetweenPartners = pvpBetweenPartners;
    }

    public MarriageHome getHome() {
        return home;
    }

    public void setHome(MarriageHome home) {
        this.home = home;
    }

    /**
     * Returns null for a player who is neither partner, so callers must handle non-members.
     */
    public UUID partnerOf(UUID player) {
        if (partnerA.equals(player)) {
            return partnerB;
        }
        if (partnerB.equals(player)) {
            return partnerA;
        }
        return null;
    }

    public boolean involves(UUID player) {
        return partnerA.equals(player) || partnerB.equals(player);
    }
}
