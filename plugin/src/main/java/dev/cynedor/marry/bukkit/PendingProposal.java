/*
 * Immutable pair of the proposing player's UUID and an expiry time in milliseconds.
 */
package dev.cynedor.marry.bukkit;

import java.util.UUID;

public final class PendingProposal {
    public final UUID from;
    public final long expiresMillis;

    public PendingProposal(UUID from, long expiresMillis) {
        this.from = from;
        this.expiresMillis = expiresMillis;
    }
}
