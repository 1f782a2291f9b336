// Stand-in for the Vault plug-in (no registry here serves it): registers an in-memory economy.
package standin;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, new VaultEconomy(getLogger()), this);
    }
}
