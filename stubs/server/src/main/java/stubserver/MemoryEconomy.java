/* Stand-in economy for the console server: balances kept in memory by player name. */
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;

public class MemoryEconomy implements Economy {
    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    public double getBalance(String name) {
        return balances.getOrDefault(name, 0.0);
    }

    public void setBalance(String name, double amount) {
        balances.put(name, amount);
    }

    @Override
    public double getBalance(Player player) {
        return getBalance(player.getName());
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(Player player, double amount) {
        double balance = getBalance(player);
        if (amount < 0 || amount > balance) {
            return new EconomyResponse(false);
        }
        setBalance(player.getName(), balance - amount);
        return new EconomyResponse(true);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(Player player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(false);
        }
        setBalance(player.getName(), getBalance(player) + amount);
        return new EconomyResponse(true);
    }
}
