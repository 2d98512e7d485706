// Stand-in for the Paper server API: an online player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    boolean isOnline();

    /** Paper: disconnects the player with this message. */
    void kick(Component message);
}
