// Stand-in for the Paper server API: runs tasks on the server's main (tick) thread, 20 ticks a second.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread as soon as it is free. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on the main thread after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
