/*
 * Stand-in for the Bukkit Server: the state of the console server (stubserver.ConsoleServer).
 * Every message is printed without colour codes and kept in output: a broadcast behind "[all] ",
 * a player's behind "[to NAME] ", the console's as it is.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import stubserver.TickScheduler;

public class Server {
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permission defaults from plugin.yml: true, false, op or not op. */
    public final Map<String, String> permissionDefaults = new HashMap<>();
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final CommandSender console = new CommandSender(this, "CONSOLE");
    private final PluginManager pluginManager = new PluginManager();
    private final TickScheduler scheduler = new TickScheduler();
    private final ServicesManager servicesManager = new ServicesManager();

    public void print(String line) {
        String plain = line.replaceAll("§.", "");
        output.add(plain);
        System.out.println(plain);
    }

    public void broadcastMessage(String message) {
        print("[all] " + message);
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }
}
