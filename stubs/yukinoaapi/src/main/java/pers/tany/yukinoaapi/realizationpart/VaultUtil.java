/* Stand-in for YukiNoaAPI's VaultUtil: the Economy registered with the server, or null. */
package pers.tany.yukinoaapi.realizationpart;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;

public final class VaultUtil {
    private VaultUtil() {
    }

    public static Economy getEconomy() {
        return Bukkit.getServicesManager().load(Economy.class);
    }
}
