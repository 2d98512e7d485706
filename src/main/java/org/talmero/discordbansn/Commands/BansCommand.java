/*
 * Answers a ban-listing command by reading player names from the bans table, the tempbans table,
 * or both, and sending them to the sender as one comma-separated line. onCommand picks the listing
 * from the first argument. Each listing opens its own connection through
 * WarnCommand.DatabaseManager and closes it when done. An SQLException is reported to the sender
 * as the database error text instead of being thrown. All texts come from DiscordBansN.config, so
 * their keys must exist there.
 */
package org.talmero.discordbansn.Commands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;

public class BansCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument only the usage text is sent; returning true keeps Bukkit from also
        // printing the command's own usage line.
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("bans-usage"));
            return true;
        }

        String option = args[0];

        switch (option) {
            case "bans":
                getBannedPlayers(sender);
                break;
            case "tempbans":
                getTempBannedPlayers(sender);
                break;
            case "all":
                getAllBannedPlayers(sender);
                break;
            // Any unknown option, a typo included, falls back to the combined listing, exactly as
            // "all" does.
            default:
                getAllBannedPlayers(sender);
                break;
        }

        return true;
    }

    /**
     * Lists permanent bans: each row's player value is kept in query order with duplicates
     * included, and an empty table gives the no-bans text instead of an empty list.
     */
    private void getBannedPlayers(CommandSender sender) {
        List<String> banList = new ArrayList<>();

        try (Connection connection = WarnCommand.DatabaseManager.getConnection();
             PreparedStatement getBans = connection.prepareStatement("SELECT player FROM bans")) {

            try (ResultSet resultSet = getBans.executeQuery()) {
                while (resultSet.next()) {
                    banList.add(resultSet.getString("player"));
                }

                if (banList.isEmpty()) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("bans-no-bans"));
                } else {
                    sender.sendMessage(ChatColor.YELLOW + DiscordBansN.config.getString("bans-player-in-perm-bans") + ChatColor.WHITE + String.join(", ", banList));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
        }
    }

    /**
     * Works like the permanent listing but reads the tempbans table; rows are listed whether or
     * not their unban time has passed, since the query has no condition.
     */
    private void getTempBannedPlayers(CommandSender sender) {
        List<String> banList = new ArrayList<>();

        try (Connection connection = WarnCommand.DatabaseManager.getConnection();
             PreparedStatement getBans = connection.prepareStatement("SELECT player FROM tempbans")) {

            try (ResultSet resultSet = getBans.executeQuery()) {
                while (resultSet.next()) {
                    banList.add(resultSet.getString("player"));
                }

                if (banList.isEmpty()) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("bans-no-bans"));
                } else {
                    sender.sendMessage(ChatColor.YELLOW + DiscordBansN.config.getString("bans-player-in-temp-bans") + ChatColor.WHITE + String.join(", ", banList));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
        }
    }

    private void getAllBannedPlayers(CommandSender sender) {
        // A set merges both tables, so a player found in bans and tempbans, or twice in one table,
        // is named once; HashSet order is unspecified, so the output order can differ from the
        // single-table listings.
        Set<String> allBans = new HashSet<>();

        try (Connection connection = WarnCommand.DatabaseManager.getConnection()) {
            try (PreparedStatement bansStmt = connection.prepareStatement("SELECT player FROM bans");
                 ResultSet bansResult = bansStmt.executeQuery()) {
                while (bansResult.next()) {
                    allBans.add(bansResult.getString("player"));
                }
            }

            // Both queries share one connection; the first statement and its result set are closed
            // before this second query starts.
            try (PreparedStatement tempBansStmt = connection.prepareStatement("SELECT player FROM tempbans");
                 ResultSet tempBansResult = tempBansStmt.executeQuery()) {
                while (tempBansResult.next()) {
                    allBans.add(tempBansResult.getString("player"));
                }
            }

            // The no-bans text is sent only when both tables returned no rows.
            if (allBans.isEmpty()) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("bans-no-bans"));
            } else {
                sender.sendMessage(ChatColor.YELLOW + DiscordBansN.config.getString("bans-player-in-bans") + ChatColor.WHITE + String.join(", ", allBans));
            }

        } catch (SQLException e) {
            // As in the single-table listings, the sender is told that the database failed.
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
        }
    }
}
