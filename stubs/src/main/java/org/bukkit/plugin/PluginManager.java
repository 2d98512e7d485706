// Stand-in for the Paper server API: the plugins and their event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** The plugin with this name, or null. */
    Plugin getPlugin(String name);

    /** Registers every @EventHandler method of the listener for its event type. */
    void registerEvents(Listener listener, Plugin plugin);
}
