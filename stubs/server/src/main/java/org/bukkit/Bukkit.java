/* Stand-in for the Bukkit API's static entry point: hands on to the stand-in Server. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Unlike Bukkit, a second call replaces the server instead of throwing; name, version and
     * online mode below are fixed values.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static void broadcastMessage(String message) {
        server.broadcastMessage(message);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static String getName() {
        return "StandInServer";
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static boolean getOnlineMode() {
        return true;
    }
}
