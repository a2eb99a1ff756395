/*
 * Stand-in for YukiNoaAPI's IBungee: a message with one hover part. The stand-in server has no
 * chat components, so the part is shown as its text followed by "(hover: HOVER TEXT)".
 */
package pers.tany.yukinoaapi.interfacepart.jsonText;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public interface IBungee {
    /** Sends to the player, or to everyone when player is null. */
    static void sendPartShowMessage(Player player, String message, String marker, String showText, String hoverText) {
        String rendered = message.replace(marker, showText + " (hover: " + hoverText + ")");
        if (player == null) {
            Bukkit.broadcastMessage(rendered);
        } else {
            player.sendMessage(rendered);
        }
    }
}
