/*
 * Lists a player's stored warns in chat. With no arguments it shows the sender's own warns. With
 * one argument and the warnsother permission it shows another player's warns. Each row is
 * formatted from a config template, with a colored type label. A remaining-time string is added
 * only for warns that carry an expiry time, and formatDurationWarns computes it from the current
 * time.
 */
package org.talmero.discordbansn.Commands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.databaseManager;

public class WarnsCommand implements CommandExecutor {

    private final databaseManager DatabaseManager;

    public WarnsCommand(databaseManager databaseManager) {
        DatabaseManager = databaseManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String targetPlayerName;
        String warnList;

        // One argument without the permission falls through to the usage message, as do two or
        // more arguments.
        if (args.length == 1 && sender.hasPermission("discordbansn.warnsother")) {
            targetPlayerName = args[0];
            warnList = DiscordBansN.config.getString("warns-other-warnlist").replace("$player$", targetPlayerName);
        } else if (args.length == 0) {
            targetPlayerName = sender.getName();
            warnList = DiscordBansN.config.getString("warns-warnlist");
        } else {
            sender.sendMessage(DiscordBansN.config.getString("warns-usage"));
            return true;
        }

        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement listWarnStatement = connection.prepareStatement(
                     "SELECT * FROM warns WHERE player = ?")) {
            listWarnStatement.setString(1, targetPlayerName);

            try (ResultSet resultSet = listWarnStatement.executeQuery()) {
                // The header is sent once, and only if at least one row exists. The do-while then
                // reuses the row already fetched by next().
                if (resultSet.next()) {
                    sender.sendMessage(warnList);

                    do {
                        int id = resultSet.getInt("id");
                        String admin = resultSet.getString("admin");
                        String reason = resultSet.getString("reason");
                        String timenoformat = resultSet.getString("timenoformat");
                        String type = resultSet.getString("type");
                        long unwarnTime = resultSet.getLong("unwarn_time");

                        String warnType;
                        switch (type.toLowerCase()) {
                            case "yellow":
                                warnType = ChatColor.YELLOW + DiscordBansN.config.getString("warns-yellow-warn");
                                break;
                            case "orange":
                                warnType = ChatColor.GOLD + DiscordBansN.config.getString("warns-orange-warn");
                                break;
                            case "red":
                                warnType = ChatColor.RED + DiscordBansN.config.getString("warns-red-warn");
                                break;
                            default:
                                // Types other than the three known ones are labeled "Unknown",
                                // without color.
                                warnType = "Unknown";
                                break;
                        }

                        String timeRemaining = "";
                        // Red warns store 0 here, so they show no remaining time.
                        if (unwarnTime > 0) {
                            timeRemaining = DiscordBansN.config.getString("warns-warn-will-be-remove").replace("$lefttime$", formatDurationWarns(unwarnTime));
                        }

                        sender.sendMessage(DiscordBansN.config.getString("warns-list")
                                .replace("$id$", String.valueOf(id))
                                .replace("$warntype$", warnType)
                                .replace("$reason$", reason)
                                .replace("$admin$", admin)
                                .replace("$alltime$", timenoformat)
                                .replace("$remainingtime$", timeRemaining));
                    } while (resultSet.next());
                } else {
                    sender.sendMessage(DiscordBansN.config.getString("warns-not-found").replace("$player$", targetPlayerName));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            sender.sendMessage(DiscordBansN.config.getString("error-database"));
        }

        return true;
    }

    public static String formatDurationWarns(long unwarnTime) {
        // Splits the time left into whole days, hours and minutes, and truncates the rest. For
        // example, 90,061,000 ms left gives 1 day, 25 % 24 = 1 hour and 1501 % 60 = 1 minute,
        // which formats as "1d 1h 1m". If the expiry has already passed, the difference is
        // negative and so are the parts.
        long durationMillis = unwarnTime - System.currentTimeMillis();
        long days = TimeUnit.MILLISECONDS.toDays(durationMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(durationMillis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis) % 60;

        return String.format("%dd %dh %dm", days, hours, minutes);
    }
}
