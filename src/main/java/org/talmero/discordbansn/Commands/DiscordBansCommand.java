/*
 * Handles the plugin's info command: with no argument or with "version" it shows the version, and
 * "reload" re-reads and then saves the config for senders holding discordbansn.reload.
 */
package org.talmero.discordbansn.Commands;

import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;

public class DiscordBansCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.GREEN + "DiscordBans v." + DiscordBansN.CURRENT_VERSION);
            return true;
        }

        switch (args[0]) {
            case "reload":
                // Without the permission there is no return here, so control falls through to the
                // version case and the sender sees the version instead of a refusal.
                if (sender.hasPermission("discordbansn.reload")) {
                    try {
                        DiscordBansN.config.reload();
                        DiscordBansN.config.save();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    sender.sendMessage(ChatColor.GREEN + "Config was reloaded");
                    return true;
                }
            case "version":
                sender.sendMessage(ChatColor.GREEN + "DiscordBans v." + DiscordBansN.CURRENT_VERSION);
                return true;
            // Unknown subcommands are ignored without a reply.
            default:
                return true;
        }
    }
}
