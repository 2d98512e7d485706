// Stand-in for the Paper server API: a player sends a chat message.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerMessageEvent {
    public AsyncPlayerChatEvent(Player player, String message) {
        super(player, message);
    }
}
