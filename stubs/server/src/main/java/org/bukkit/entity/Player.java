/*
 * Stand-in for Bukkit's Player: a name, a UUID made from it, an op flag and the permissions given
 * to it. A permission not given falls back to its plugin.yml default; an unknown one to op.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player extends CommandSender {
    public final Set<String> permissions = new HashSet<>();
    public boolean op;

    public Player(Server server, String name) {
        super(server, name);
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(getName().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains(permission)) {
            return true;
        }
        switch (server.permissionDefaults.getOrDefault(permission, "op")) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.stream().map(p -> new PermissionAttachmentInfo(p, true)).collect(Collectors.toSet());
    }
}
