/*
 * Sweeps expired punishments each time it runs. Temporary bans and mutes whose end time has passed
 * are deleted and announced to Discord. Expired yellow warns are deleted and handed to
 * WarnCommand's yellow and red warn handlers, and expired orange warns are deleted and announced
 * as unwarns. Each of the four passes opens its own connection and catches its own SQLException,
 * so a failure in one still lets the later ones run. Red warns are never selected here, and as a
 * BukkitRunnable it does nothing until scheduled.
 */
package org.talmero.discordbansn.Managers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.scheduler.BukkitRunnable;
import org.talmero.discordbansn.Commands.UnMuteCommand;
import org.talmero.discordbansn.Commands.UnWarnCommand;
import org.talmero.discordbansn.Commands.UnbanCommand;
import org.talmero.discordbansn.Commands.WarnCommand;

import static org.talmero.discordbansn.DiscordBansN.config;

public class WarnCleaner extends BukkitRunnable {
    /**
     * Set only by the constructor. Every pass borrows connections from it, and closing them
     * returns them to the pool.
     */
    private databaseManager DatabaseManager;
    public WarnCleaner(databaseManager DatabaseManager) {
        this.DatabaseManager = DatabaseManager;
    }
    @Override
    public void run() {
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectStatement = connection.prepareStatement("SELECT * FROM tempbans WHERE unban_time <= ?")) {
            // The condition is <=, so an unban_time equal to the current millisecond already
            // counts as expired.
            selectStatement.setLong(1, System.currentTimeMillis());

            try (ResultSet resultSet = selectStatement.executeQuery()) {
                while (resultSet.next()) {
                    String player = resultSet.getString("player");
                    // Deletes by player rather than by row because the SQLite tempbans table has
                    // no id column. This removes every tempban row of that player, including any
                    // that has not yet expired.
                    try (PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM tempbans WHERE player = ?")) {
                        deleteStatement.setString(1, player);
                        deleteStatement.executeUpdate();
                        // The Discord notice is sent only after executeUpdate returns. A failed
                        // delete throws before anything is announced and ends the whole pass.
                        UnbanCommand.sendUnbanToDiscord("CONSOLE", player, config.getString("unban-tempban-expired-reason"));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectStatement = connection.prepareStatement("SELECT * FROM mutes WHERE unmute_time <= ?")) {
            selectStatement.setLong(1, System.currentTimeMillis());

            try (ResultSet resultSet = selectStatement.executeQuery()) {
                while (resultSet.next()) {
                    int muteId = resultSet.getInt("id");
                    String player = resultSet.getString("player");
                    // Mutes carry an id in both schemas, so only the expired row is removed and
                    // other mutes of the same player stay.
                    try (PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM mutes WHERE id = ?")) {
                        deleteStatement.setInt(1, muteId);
                        deleteStatement.executeUpdate();
                        UnMuteCommand.sendUnMuteToDiscord(player, "CONSOLE");
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectStatement = connection.prepareStatement("SELECT * FROM warns WHERE unwarn_time <= ? AND type = 'yellow'")) {
            selectStatement.setLong(1, System.currentTimeMillis());

            try (ResultSet resultSet = selectStatement.executeQuery()) {
                while (resultSet.next()) {
                    int warnId = resultSet.getInt("id");
                    String player = resultSet.getString("player");
                    // timenoformat is passed on unchanged as the duration argument of
                    // handleYellowWarn.
                    String duration = resultSet.getString("timenoformat");
                    // Deleted on a connection of its own: the warns below are written on other
                    // connections, after which SQLite refuses a write on the reading one.
                    try (Connection deleteConnection = DatabaseManager.getConnection();
                         PreparedStatement deleteStatement = deleteConnection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                        deleteStatement.setInt(1, warnId);
                        deleteStatement.executeUpdate();
                        // Both handlers run for every expired yellow warn, in this order, with the
                        // same "ywarn-reason-expired" text as the reason.
                        WarnCommand.handleYellowWarn("CONSOLE", player, duration, config.getString("ywarn-reason-expired"));
                        WarnCommand.handleRedWarn("CONSOLE", player, config.getString("ywarn-reason-expired"));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try (Connection connection = DatabaseManager.getConnection()) {
            PreparedStatement selectStatement = connection.prepareStatement("SELECT * FROM warns WHERE unwarn_time <= ? AND type = 'orange'");
            selectStatement.setLong(1, System.currentTimeMillis());
            try (ResultSet resultSet = selectStatement.executeQuery()) {
                while (resultSet.next()) {
                    int warnId = resultSet.getInt("id");
                    String player = resultSet.getString("player");
                    try (PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                        deleteStatement.setInt(1, warnId);
                        deleteStatement.executeUpdate();
                        // The id of the row just deleted is the one the unwarn notice reports.
                        UnWarnCommand.sendUnwarnToDiscord("CONSOLE", player, warnId);

                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
