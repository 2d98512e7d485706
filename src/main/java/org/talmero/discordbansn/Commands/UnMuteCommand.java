/*
 * Lifts a mute. onCommand checks for a player name and a Discord client. unMutePlayer then deletes
 * one row for that name from the mutes table, tells the admin and calls sendUnMuteToDiscord. That
 * method posts an embed to the configured channel and removes the configured mute role from a
 * DiscordSRV-linked account. As in MuteCommand, the database manager and JDA client are static
 * fields that the constructor fills.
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
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.databaseManager;

public class UnMuteCommand implements CommandExecutor {
    private static databaseManager DatabaseManager;
    private static JDA jda;

    public UnMuteCommand(databaseManager DatabaseManager, JDA jda) {
        UnMuteCommand.DatabaseManager = DatabaseManager;
        UnMuteCommand.jda = jda;
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is used; any extra words are ignored.
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unmute-usage"));
            return true;
        }
        // Without a Discord client nothing is removed from the database either.
        if (jda == null) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-token"));
            return true;
        }

        String player = args[0];

        unMutePlayer(player, sender.getName());
        return true;
    }

    public static void sendUnMuteToDiscord(String player, String sendername) {
        EmbedBuilder embedBuilder = new EmbedBuilder();

        embedBuilder.setColor(Color.GREEN);
        // The unmute embed carries only the title and the admin field, with no reason or time.
        embedBuilder.setAuthor(DiscordBansN.config.getString("unmute-embed-title").replace("$player$", player), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

        String channelId = DiscordBansN.config.getString("discord-channel-id");

        // A null or empty channel id skips both the post and the role removal, without notice.
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);

            if (channel != null) {

                if (DiscordBansN.checkDiscordSRV()) {
                    // The link is resolved from the offline player's UUID, so the player need not
                    // be online.
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                    if (discordId != null) {
                        User user = DiscordUtil.getJda().getUserById(discordId);
                        // A linked user who is not found gets the embed without a mention.
                        if (user != null) {
                            channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }

                        // The mute role is removed by id in the channel's guild, found or not.
                        Guild guild = channel.getGuild();
                        if (guild != null && DiscordBansN.config.getString("mute-role-id") != null) {
                            Role role = guild.getRoleById(DiscordBansN.config.getString("mute-role-id"));
                            if (role != null) {
                                // The removal is queued asynchronously, and its outcome is not
                                // reported back to the admin.
                                guild.removeRoleFromMember(UserSnowflake.fromId(discordId), role).queue();
                            }
                        }
                    } else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    channel.sendMessageEmbeds(embedBuilder.build()).queue();
                }

            } else {
                // The admin is looked up only on this path, and only an online player with that
                // name gets the notice.
                CommandSender sender = Bukkit.getPlayer(sendername);
                if (sender != null) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                }
            }
        }
    }

    public static void unMutePlayer(String player, String sendername) {
        CommandSender sender = Bukkit.getPlayer(sendername);

        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectStatement = connection.prepareStatement("SELECT * FROM mutes WHERE player = ?")) {
            selectStatement.setString(1, player);

            try (ResultSet resultSet = selectStatement.executeQuery()) {
                // Only the first matching row is removed, so if several mute rows exist for the
                // name, one call deletes one and the rest stay. A row whose unmute_time has passed
                // still counts as a mute here, since the query checks only the name.
                if (resultSet.next()) {
                    int muteId = resultSet.getInt("id");

                    try (PreparedStatement deleteStatement = connection.prepareStatement("DELETE FROM mutes WHERE id = ?")) {
                        deleteStatement.setInt(1, muteId);
                        deleteStatement.executeUpdate();

                        // success message
                        if (sender != null) {
                            sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("unmute-success-unmuted").replace("$player$", player));
                        }

                        // Discord is told only after the delete ran without an SQLException.
                        sendUnMuteToDiscord(player, sendername);
                    }

                } else {
                    // When no row exists for the name, the admin gets the not-muted text and
                    // nothing is posted.
                    if (sender != null) {
                        sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unmute-player-not-muted").replace("$player$", player));
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }
}
