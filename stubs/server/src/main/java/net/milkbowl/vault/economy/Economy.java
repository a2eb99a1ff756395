/* Stand-in for Vault's Economy: the calls the plug-in makes. */
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

public interface Economy {
    double getBalance(Player player);

    EconomyResponse withdrawPlayer(Player player, double amount);

    EconomyResponse depositPlayer(Player player, double amount);
}
