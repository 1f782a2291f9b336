// Stand-in for a Bukkit server's services manager (none can be had here).
package standin;

import java.util.HashMap;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

public final class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> registrations = new HashMap<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // One provider is kept per service, the last one registered, while Bukkit keeps them all
        // and returns the highest priority.
        registrations.put(service, new RegisteredServiceProvider<>(provider));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) registrations.get(service);
    }

    /**
     * The stand-in Vault economy, while one is registered.
     */
    VaultEconomy economy() {
        RegisteredServiceProvider<Economy> registration = getRegistration(Economy.class);
        return registration != null && registration.getProvider() instanceof VaultEconomy economy ? economy : null;
    }
}
