/*
 * Looks up Vault's Economy service once at construction and later pays players by calling its
 * depositPlayer method through reflection, so Vault is needed only at runtime. If Vault is missing
 * or disabled, has no provider, or any lookup step throws, both fields stay null. In that case
 * isActive is false and deposit does nothing.
 */
package dev.cynedor.marry.bukkit;

import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Optional Vault economy hook.
 */
public final class EconomyBridge {

    private final Logger log;
    private final Object economy;
    private final Method depositPlayer;

    public EconomyBridge(Server server, Logger log) {
        this.log = log;
        Object econ = null;
        Method method = null;
        try {
            Plugin vault = server.getPluginManager().getPlugin("Vault");
            if (vault != null && vault.isEnabled()) {
                Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
                RegisteredServiceProvider<?> rsp = server.getServicesManager().getRegistration(economyClass);
                if (rsp != null && rsp.getProvider() != null) {
                    econ = rsp.getProvider();
                    // The method is resolved on the provider's runtime class with the
                    // (OfflinePlayer, double) signature.
                    method = econ.getClass().getMethod("depositPlayer", OfflinePlayer.class, double.class);
                }
            }
        } catch (Throwable t) {
            log.fine("Vault economy unavailable: " + t.getMessage());
            // Both are reset because econ may already be set when getMethod fails, and a
            // half-filled pair must not be kept.
            econ = null;
            method = null;
        }
        this.economy = econ;
        this.depositPlayer = method;
    }

    public boolean isActive() {
        return economy != null && depositPlayer != null;
    }

    public void deposit(OfflinePlayer player, double amount) {
        // Null players and amounts of zero or less are ignored. A failed call is logged as a
        // warning and not rethrown, and the value depositPlayer returns is not examined.
        if (!isActive() || player == null || amount <= 0) return;
        try {
            depositPlayer.invoke(economy, player, amount);
        } catch (Exception exception) {
            log.warning("Economy payout failed: " + exception.getMessage());
        }
    }
}
