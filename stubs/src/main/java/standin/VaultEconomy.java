// Stand-in for a Vault economy provider (no registry here serves Vault): balances in memory.
// Public, because the plug-in finds depositPlayer on this class by reflection.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public final class VaultEconomy implements Economy {
    private final Logger logger;
    private final Map<UUID, Double> balances = new HashMap<>();

    VaultEconomy(Logger logger) {
        this.logger = logger;
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
        logger.info("Deposited " + amount + " to " + player.getName() + ", balance " + balance);
        return new EconomyResponse(amount, balance);
    }

    public synchronized double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0D);
    }
}
