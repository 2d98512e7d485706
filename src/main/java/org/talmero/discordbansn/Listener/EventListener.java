/*
 * Enforces stored punishments as Bukkit events arrive. Before login it refuses players with a
 * permanent or running temporary ban. While a player is muted it drops their chat and the commands
 * listed under "mute-blocked-command", and on join it can print the player's warns. Each lookup
 * goes through the static databaseManager set by the constructor, so a listener must exist before
 * checkMute is called from anywhere. Lookups return a BanInfo whose reason, admin and remaining
 * time are spliced into config messages in place of $reason$, $admin$ and $time$; a failed query
 * is printed and counts as no punishment.
 */
package org.talmero.discordbansn.Listener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPreLoginEvent;
import org.talmero.discordbansn.Commands.BanCommand;
import org.talmero.discordbansn.Commands.WarnsCommand;
import org.talmero.discordbansn.Managers.BanInfo;
import org.talmero.discordbansn.Managers.databaseManager;

import static org.talmero.discordbansn.DiscordBansN.config;

public class EventListener implements Listener {
    /**
     * Static so that the static checkMute can reach it; each new EventListener replaces the value
     * for every caller.
     */
    private static databaseManager DatabaseManager;
    public EventListener(databaseManager DatabaseManager) {
        EventListener.DatabaseManager = DatabaseManager;
    }

    @EventHandler
    public void onPlayerPreProcessCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        Player player = event.getPlayer();
        // Drops the leading slash and keeps the first word, so "/msg Bob hi" gives "msg". Only
        // this word is lowercased below, so config entries match only when they are written in
        // lower case.
        String command = message.substring(1).split(" ")[0];
        Optional<BanInfo> muteInfo = checkMute(event.getPlayer().getName());
        if (muteInfo.isPresent() & config.getStringList("mute-blocked-command").contains(command.toLowerCase())){
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + config.getString("mute-use-block-command"));
        }
    }

    @EventHandler
    public void onPlayerPreConnect(PlayerPreLoginEvent event) {
        String playerName = event.getName();
        Optional<BanInfo> banInfo = BanCommand.checkBan(playerName);

        // A permanent ban wins. Returning here means a player with both kinds of ban sees only the
        // permanent ban message, and the tempbans table is never queried.
        if (banInfo.isPresent()) {
            event.disallow(PlayerPreLoginEvent.Result.KICK_BANNED, config.getString("banned-player-join").replace("$reason$", banInfo.get().getReason()).replace("$admin$", banInfo.get().getAdmin()));
            return;
        }

        // checkTempBan yields nothing once the unban time has passed, so an expired row admits the
        // player even before the cleaner deletes it.
        Optional<BanInfo> tempBanInfo = checkTempBan(playerName);
        if (tempBanInfo.isPresent()) {
            event.disallow(PlayerPreLoginEvent.Result.KICK_BANNED, config.getString("tempbanned-player-join").replace("$reason$", tempBanInfo.get().getReason()).replace("$admin$", tempBanInfo.get().getAdmin()).replace("$time$", tempBanInfo.get().getTimeLeft()));
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent e) {
        // The mute query runs on whichever thread fires this chat event; cancelling the event
        // keeps the message from every recipient.
        Optional<BanInfo> muteInfo = checkMute(e.getPlayer().getName());
        if (muteInfo.isPresent()) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(ChatColor.RED + config.getString("muted-player-message").replace("$admin$", muteInfo.get().getAdmin()).replace("$reason$", muteInfo.get().getReason()).replace("$time$", muteInfo.get().getTimeLeft()));
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (config.getBoolean("warns-on-player-join")){
            try (Connection connection = DatabaseManager.getConnection();
                 PreparedStatement listWarnStatement = connection.prepareStatement("SELECT * FROM warns WHERE player = ?")) {
                listWarnStatement.setString(1, event.getPlayer().getName());

                try (ResultSet resultSet = listWarnStatement.executeQuery()) {
                    // The first next() both detects an empty result, which skips the header for a
                    // player with no warns, and moves onto the first row, which is why the loop
                    // below is do-while rather than while.
                    if (!resultSet.next()) {
                        return;
                    }

                    event.getPlayer().sendMessage(config.getString("warns-warnlist").replace("$player$", event.getPlayer().getName()));

                    do {
                        int id = resultSet.getInt("id");
                        String admin = resultSet.getString("admin");
                        String reason = resultSet.getString("reason");
                        String timenoformat = resultSet.getString("timenoformat");
                        String type = resultSet.getString("type");
                        long unwarnTime = resultSet.getLong("unwarn_time");

                        String warnType;
                        // The stored type is matched case-insensitively, so "YELLOW" and "yellow"
                        // both pick the yellow text; any other value shows the bare word "Unknown"
                        // with no colour.
                        switch (type.toLowerCase()) {
                            case "yellow":
                                warnType = ChatColor.YELLOW + config.getString("warns-yellow-warn");
                                break;
                            case "orange":
                                warnType = ChatColor.GOLD + config.getString("warns-orange-warn");
                                break;
                            case "red":
                                warnType = ChatColor.RED + config.getString("warns-red-warn");
                                break;
                            default:
                                warnType = "Unknown";
                        }

                        // Only a positive unwarn_time adds the removal notice; zero, the column
                        // default, leaves $remainingtime$ empty.
                        String timeRemaining = unwarnTime > 0 ? config.getString("warns-warn-will-be-remove").replace("$lefttime$", WarnsCommand.formatDurationWarns(unwarnTime)) : "";

                        event.getPlayer().sendMessage(config.getString("warns-list").replace("$id$", String.valueOf(id)).replace("$warntype$", warnType).replace("$reason$", reason).replace("$admin$", admin).replace("$alltime$", timenoformat).replace("$remainingtime$", timeRemaining));
                    } while (resultSet.next());
                }
            } catch (SQLException e) {
                // A failure partway through leaves the player with the rows already sent and no
                // error message.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a mute whenever a row exists for the name, without comparing unmute_time to the
     * clock, so a row counts until WarnCleaner's mute pass deletes it. Only the first matching row
     * is read.
     */
    public static Optional<BanInfo> checkMute(String playername) {
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement checkMuteStatement = connection.prepareStatement(
                    "SELECT reason, admin, unmute_time FROM mutes WHERE player = ?")) {
            checkMuteStatement.setString(1, playername);

            try (ResultSet resultSet = checkMuteStatement.executeQuery()) {
                if (resultSet.next()) {
                    String reason = resultSet.getString("reason");
                    String admin = resultSet.getString("admin");
                    long unmuteTime = resultSet.getLong("unmute_time");

                    long timeRemaining = unmuteTime - System.currentTimeMillis();
                    String timeLeft = formatDuration(timeRemaining);

                    return Optional.of(new BanInfo(reason, admin, timeLeft));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Optional.empty();
    }

    /**
     * Unlike checkMute, this checks the clock. A row whose unban_time is not later than now yields
     * empty, as do a missing row and a query failure. Only the first row for the player is
     * examined.
     */
    public Optional<BanInfo> checkTempBan(String playername) {
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement checkStatement = connection.prepareStatement(
                    "SELECT reason, admin, unban_time FROM tempbans WHERE player = ?")) {
            checkStatement.setString(1, playername);

            try (ResultSet resultSet = checkStatement.executeQuery()) {
                if (resultSet.next()) {
                    String reason = resultSet.getString("reason");
                    String admin = resultSet.getString("admin");
                    long unbanTime = resultSet.getLong("unban_time");

                    long currentTime = System.currentTimeMillis();
                    if (currentTime < unbanTime) {
                        long timeRemaining = unbanTime - currentTime;
                        String timeLeft = formatDuration(timeRemaining);

                        return Optional.of(new BanInfo(reason, admin, timeLeft));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Optional.empty();
    }

    /**
     * Splits milliseconds into whole days, hours and minutes and drops seconds. For example,
     * 90,061,000 ms is 1 day (86,400,000), leaving 3,661,000, which is 1 hour, leaving 61,000,
     * which is 1 minute, so the result is "1d 1h 1m".
     */
    private static String formatDuration(long millis) {
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        return String.format("%dd %dh %dm", days, hours, minutes);
    }
}
