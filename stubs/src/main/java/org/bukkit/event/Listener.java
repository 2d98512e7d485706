// Stand-in for the Paper server API: marks a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
