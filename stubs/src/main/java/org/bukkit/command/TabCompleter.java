// Stand-in for the Paper server API: completes a command's arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Null lets the server offer online player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
