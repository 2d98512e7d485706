/*
 * Handles the unwarn command: it checks a player name and a numeric warning id, deletes the
 * matching row from the warns table, reports the outcome in chat and posts a green embed to the
 * configured Discord channel. The constructor stores the database manager and JDA client in static
 * fields, which the static UnWarnPlayer and sendUnwarnToDiscord read, so an instance must be built
 * before either is called. Control runs from onCommand into UnWarnPlayer, which runs a SELECT and
 * then a DELETE on two separate connections. Only when a row is actually deleted does it call
 * sendUnwarnToDiscord. Chat feedback reaches the issuer only if an online player has the issuer's
 * name.
 */
package org.talmero.discordbansn.Commands;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.databaseManager;

public class UnWarnCommand implements CommandExecutor {

    /**
     * Static so the static helpers can reach it; every new instance overwrites the value for all
     * callers.
     */
    private static databaseManager DatabaseManager;
    private static JDA jda;

    public UnWarnCommand(databaseManager DatabaseManager, JDA jda) {
        UnWarnCommand.DatabaseManager = DatabaseManager;
        UnWarnCommand.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Two arguments are required: args[0] is the player name and args[1] the warning id; any
        // extra arguments are ignored.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-usage"));
            return true;
        }

        // Checked before parsing or touching the database, so nothing is deleted when the Discord
        // client is absent.
        if (jda == null) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-token"));
            return true;
        }

        int warnId;
        try {
            // Non-integer input such as "abc", or a value beyond int range, stops the command
            // here.
            warnId = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-id-mustbe-number"));
            return true;
        }
        // The raw text is kept for chat messages, so "007" parses to 7 but chat echoes "007"; the
        // Discord embed shows the id read back from the database instead.
        String warnIdText = args[1];
        String player = args[0];
        // Only the sender's name is passed on; UnWarnPlayer looks the player up again by that
        // name.
        UnWarnPlayer(warnId, player, warnIdText, sender.getName());
        return true;
    }

    public static void UnWarnPlayer(Integer warnId, String player, String warnIdText, String sendername) {
        // Bukkit.getPlayer returns null when no online player has this name, so every message
        // below is guarded and silently skipped in that case.
        CommandSender sender = Bukkit.getPlayer(sendername);

        try {
            // -1 means "no matching row"; a failed SELECT is reported as a database error.
            int foundId = -1;

            // Both id and player must match, so an existing id that belongs to another player
            // counts as not found.
            try (Connection connection = DatabaseManager.getConnection();
                 PreparedStatement checkWarnStatement = connection.prepareStatement(
                    "SELECT id FROM warns WHERE id = ? AND player = ?")) {
                checkWarnStatement.setInt(1, warnId);
                checkWarnStatement.setString(2, player);
                try (ResultSet resultSet = checkWarnStatement.executeQuery()) {
                    if (resultSet.next()) {
                        foundId = resultSet.getInt("id");
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                if (sender != null) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
                }
                // A failed lookup returns here without attempting the delete.
                return;
            }

            if (foundId != -1) {
                // A fresh connection is opened for the delete, and the same id-and-player filter
                // is repeated.
                try (Connection connection = DatabaseManager.getConnection();
                     PreparedStatement deleteWarnStatement = connection.prepareStatement(
                        "DELETE FROM warns WHERE id = ? AND player = ?")) {
                    deleteWarnStatement.setInt(1, warnId);
                    deleteWarnStatement.setString(2, player);

                    int affectedRows = deleteWarnStatement.executeUpdate();

                    // Zero affected rows means the warning was gone by the time of the delete, and
                    // this is reported as not found rather than as success.
                    if (affectedRows > 0) {
                        if (sender != null) {
                            sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("unwarn-success")
                                    .replace("$id$", warnIdText)
                                    .replace("$player$", player));
                        }
                        // Sent after a successful delete whether or not the issuer was online to
                        // see the chat message.
                        sendUnwarnToDiscord(sendername, player, foundId);
                    } else {
                        if (sender != null) {
                            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-id-not-found")
                                    .replace("$id$", warnIdText)
                                    .replace("$player$", player));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    if (sender != null) {
                        sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
                    }
                }
            } else {
                if (sender != null) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-id-not-found")
                            .replace("$id$", warnIdText)
                            .replace("$player$", player));
                }
            }
        } catch (NumberFormatException e) {
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unwarn-id-mustbe-number"));
            }
        }
    }

    /**
     * Builds a green embed whose author line names the player and warning id, adds the issuer's
     * name as an admin field, and posts it to the channel whose id is read from config.
     */
    public static void sendUnwarnToDiscord(String sendername, String player, Integer warnId) {
        EmbedBuilder embedBuilder = new EmbedBuilder();
        embedBuilder.setColor(Color.GREEN);
        embedBuilder.setAuthor(DiscordBansN.config.getString("unwarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(warnId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

        String channelId = DiscordBansN.config.getString("discord-channel-id");
        // With no channel id configured, nothing is posted and no one is told.
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);

            if (channel != null) {
                // If DiscordSRV is available and the player's Minecraft account is linked to a
                // Discord user its client knows, the message mentions that user above the embed;
                // otherwise only the embed is sent.
                if (DiscordBansN.checkDiscordSRV()) {
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                    if (discordId != null) {
                        User user = DiscordUtil.getJda().getUserById(discordId);
                        if (user != null) {
                            channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }
                    } else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    // Only this branch handles a send failure, by printing the stack trace; the
                    // other sends queue without a failure callback.
                    channel.sendMessageEmbeds(embedBuilder.build()).queue(success -> {
                    }, failure -> {
                        failure.printStackTrace();
                    });
                }
            } else {
                // A configured but unknown channel id is reported to the issuer, but only if they
                // are online.
                if (Bukkit.getPlayer(sendername) != null) {
                    Bukkit.getPlayer(sendername).sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                }
            }
        }

    }


}
