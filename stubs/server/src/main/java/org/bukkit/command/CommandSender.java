/* Stand-in for Bukkit's CommandSender; this class itself is the console, which has every permission. */
package org.bukkit.command;

import org.bukkit.Server;

public class CommandSender {
    protected final Server server;
    private final String name;

    public CommandSender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        server.print(message);
    }

    public boolean hasPermission(String permission) {
        return true;
    }
}
