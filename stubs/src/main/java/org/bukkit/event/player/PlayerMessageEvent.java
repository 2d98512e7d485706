// Stand-in for the Paper server API: what the chat and command events share, a player's message
// that a listener may cancel. Not an API type of its own.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerMessageEvent extends Event {
    private final Player player;
    /**
     * Fixed here; Bukkit's chat and command events also have setMessage.
     */
    private final String message;
    private boolean cancelled;

    protected PlayerMessageEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
