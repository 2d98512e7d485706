/*
 * Handles the unban command: it lifts a player's ban by deleting their rows from both the bans and
 * tempbans tables, confirms in chat and posts a green embed to the configured Discord channel. The
 * constructor stores the database manager and JDA client in static fields shared by the static
 * UnbanPlayer and sendUnbanToDiscord, so an instance must exist before either is used. onCommand
 * builds the reason text and hands it to UnbanPlayer, which checks, deletes and then calls
 * sendUnbanToDiscord. When DiscordSRV links the player to a Discord account, the announcement can
 * mention that user and removes the configured ban role from them.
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
import java.util.Arrays;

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

public class UnbanCommand implements CommandExecutor {

    /**
     * Static and overwritten by each construction; the static methods read whatever the most
     * recently built instance stored.
     */
    private static databaseManager DatabaseManager;
    private static JDA jda;

    public UnbanCommand(databaseManager databaseManager, JDA jda) {
        DatabaseManager = databaseManager;
        UnbanCommand.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the player name is required; everything after it becomes the reason.
        if (args.length < 1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unban-usage"));
            return true;
        }

        if (jda == null) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-token"));
            return true;
        }

        String player = args[0];
        // Arguments after the name are joined with single spaces, so ["Steve", "appeal",
        // "accepted"] gives "appeal accepted"; with just a name, the configured default reason is
        // used.
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : DiscordBansN.config.getString("unban-no-reason");
        // The sender object receives the chat replies, while its name is what appears in the
        // Discord embed.
        UnbanPlayer(player, sender, reason, sender.getName());
        return true;
    }

    public static void UnbanPlayer(String player, CommandSender sender, String reason, String sendername) {
        // One connection serves both checks and both deletes, and it is closed when the method
        // leaves, including after the early return.
        try (Connection connection = DatabaseManager.getConnection()) {

            // Set by a matching row in either table, so a player with only a temporary ban still
            // counts as banned.
            boolean isBanned = false;

            try (PreparedStatement checkBanStatement = connection.prepareStatement(
                    "SELECT * FROM bans WHERE player = ?")) {
                checkBanStatement.setString(1, player);
                try (ResultSet resultSet = checkBanStatement.executeQuery()) {
                    if (resultSet.next()) {
                        isBanned = true;
                    }
                }
            }

            try (PreparedStatement checkTempBanStatement = connection.prepareStatement(
                    "SELECT * FROM tempbans WHERE player = ?")) {
                checkTempBanStatement.setString(1, player);
                try (ResultSet resultSet = checkTempBanStatement.executeQuery()) {
                    if (resultSet.next()) {
                        isBanned = true;
                    }
                }
            }

            // A player found in neither table gets an error, and no rows are deleted and no
            // Discord message is posted.
            if (!isBanned) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("unban-player-not-banned").replace("$player$", player));
                return;
            }

            // Both tables are cleared whichever one matched, so a player with both a permanent and
            // a temporary ban loses both.
            try (PreparedStatement unbanStatement = connection.prepareStatement(
                    "DELETE FROM bans WHERE player = ?")) {
                unbanStatement.setString(1, player);
                unbanStatement.executeUpdate();
            }

            try (PreparedStatement unbanTempStatement = connection.prepareStatement(
                    "DELETE FROM tempbans WHERE player = ?")) {
                unbanTempStatement.setString(1, player);
                unbanTempStatement.executeUpdate();
            }

            if (sender != null) {
                sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("unban-successfully")
                        .replace("$player$", player)
                        .replace("$reason$", reason));
            }

            // Posted only after both deletes complete without an SQLException.
            sendUnbanToDiscord(sendername, player, reason);
        } catch (SQLException e) {
            // A failure at any step skips the chat confirmation and the Discord post.
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
        }
    }

    /**
     * Builds a green embed with the player, the reason and the issuer's name and posts it to the
     * configured channel; a missing or empty channel id means nothing is sent.
     */
    public static void sendUnbanToDiscord(String sendername, String player, String reason) {
        EmbedBuilder embedBuilder = new EmbedBuilder();
        embedBuilder.setColor(Color.GREEN);
        embedBuilder.setAuthor(DiscordBansN.config.getString("unban-embed-title").replace("$player$", player), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
        embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

        String channelId = DiscordBansN.config.getString("discord-channel-id");
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);

            if (channel != null) {
                // Without DiscordSRV, only the plain embed is sent and no role is touched.
                if (DiscordBansN.checkDiscordSRV()) {
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                    if (discordId != null) {
                        User user = DiscordUtil.getJda().getUserById(discordId);
                        if (user != null) {
                            channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }

                        // Role removal uses the channel's guild and happens whenever the player
                        // is linked, whether or not the Discord user is cached.
                        Guild guild = channel.getGuild();
                        if (guild != null) {
                            // The role id comes from config; if it is unset or matches no role in
                            // this guild, removal is skipped. The member is addressed only by the
                            // linked Discord id.
                            if (DiscordBansN.config.getString("ban-role-id") != null) {
                                Role role = guild.getRoleById(DiscordBansN.config.getString("ban-role-id"));
                                if (role != null) {
                                    guild.removeRoleFromMember(UserSnowflake.fromId(discordId), role).queue();
                                }
                            }
                        }
                    } else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    channel.sendMessageEmbeds(embedBuilder.build()).queue();
                }
            } else {
                // An unknown channel id is reported only to the issuer, and only if they are
                // online.
                if (Bukkit.getPlayer(sendername) != null) {
                    Bukkit.getPlayer(sendername).sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                }
            }
        }
    }
}
