/*
 * Temporarily bans a player. onCommand validates the arguments, uses BanCommand to refuse players
 * who already have a temporary or permanent ban, and calls tempbanPlayer. tempbanPlayer computes
 * the unban time, inserts a tempbans row, tells the admin and schedules a kick if the player is
 * online. It then posts an embed to the configured Discord channel, mentioning the linked Discord
 * user when DiscordSRV finds one. The database manager, JDA client and plugin are static fields
 * that the constructor sets and the static method reads.
 */
package org.talmero.discordbansn.Commands;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Optional;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Managers.BanInfo;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.parseDuration;

public class TempBanCommand implements CommandExecutor {
    private static databaseManager DatabaseManager;
    private static JDA jda;
    private static DiscordBansN plugin;

    public TempBanCommand(databaseManager DatabaseManager, JDA jda, DiscordBansN plugin) {
        TempBanCommand.DatabaseManager = DatabaseManager;
        TempBanCommand.jda = jda;
        TempBanCommand.plugin = plugin;
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A player, a duration and at least one reason word are required; further words are joined
        // into the reason with single spaces.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("tempban-usage"));
            return true;
        }

        String playername = args[0];
        String durationString = args[1];
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        long banDuration = parseDuration.ParseDuration(durationString);

        // -1 marks duration text the parser could not read.
        if (banDuration == -1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            return true;
        }
        // checks if player is already banned
        Optional<BanInfo> tempbanInfo = BanCommand.checktempBan(playername);
        Optional<BanInfo> banInfo = BanCommand.checkBan(playername);
        // A present result from either check stops the command before anything is stored.
        if (tempbanInfo.isPresent() || banInfo.isPresent()) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("player-already-banned").replace("$player$", playername));
            return true;
        }

        // The client check comes after the ban checks, so an already-banned player is reported
        // even without a client, but no tempban is stored without one.
        if (jda == null) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-token"));
            return true;
        }

        tempbanPlayer(sender.getName(), banDuration, playername, reason, durationString);
        return true;
    }

    /**
     * banDuration is a length in milliseconds, not a time: at a clock of 1,000,000 ms, 60,000 ms
     * stores unban_time 1,060,000. This method runs no ban check itself; onCommand does that
     * before calling it.
     */
    public static void tempbanPlayer(String sendername, long banDuration, String playername, String reason, String durationString) {
        long unbanTime = System.currentTimeMillis() + banDuration;
        CommandSender sender = Bukkit.getPlayer(sendername);

        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement tempbanStatement = connection.prepareStatement("INSERT INTO tempbans (player, admin, reason, unban_time) VALUES (?, ?, ?, ?)")) {
            tempbanStatement.setString(1, playername);
            tempbanStatement.setString(2, sendername);
            tempbanStatement.setString(3, reason);
            tempbanStatement.setLong(4, unbanTime);
            tempbanStatement.executeUpdate();

            // success message
            if (sender != null) {
                sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("tempban-successfully-banned").replace("$player$", playername).replace("$reason$", reason).replace("$time$", durationString));
            }

            // The kick goes through the scheduler as a task for the plugin, so it runs on the
            // server thread in a later tick while this method goes on to the Discord post.
            Player minecraftPlayer = Bukkit.getPlayer(playername);
            if (minecraftPlayer != null && minecraftPlayer.isOnline()) {
                Bukkit.getScheduler().runTask(plugin, () -> minecraftPlayer.kick(Component.text(DiscordBansN.config.getString("ban-kick-message").replace("$admin$", sendername).replace("$reason$", reason))));
            }

            // Epoch milliseconds become seconds for Discord's <t:seconds:R> relative timestamp, so
            // 1,060,000 ms shows as <t:1060:R>.
            OffsetDateTime unbanTimestamp = Instant.ofEpochMilli(unbanTime).atOffset(ZoneOffset.UTC);

            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.decode("#75080A"));
            embedBuilder.setAuthor(DiscordBansN.config.getString("tempban-embed-title").replace("$player$", playername), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", playername));
            embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
            embedBuilder.addField(DiscordBansN.config.getString("tempban-embed-time-field"), "<t:" + unbanTimestamp.toEpochSecond() + ":R>", true);
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

            String channelId = DiscordBansN.config.getString("discord-channel-id");

            // A null or empty channel id skips the Discord post without notice; the ban row and
            // the kick have already been handled.
            if (channelId != null && !channelId.isEmpty()) {
                TextChannel channel = jda.getTextChannelById(channelId);

                if (channel != null) {

                    if (DiscordBansN.checkDiscordSRV()) {
                        // The DiscordSRV link is found through the offline player's UUID, so the
                        // banned player need not be online; unlike the mute flow, no Discord role
                        // is changed here.
                        String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(playername).getUniqueId());
                        if (discordId != null) {
                            User user = DiscordUtil.getJda().getUserById(discordId);
                            // A linked but unknown Discord user still gets the embed, just
                            // without a mention.
                            if (user != null) {
                                channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                            } else {
                                channel.sendMessageEmbeds(embedBuilder.build()).queue();
                            }
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }
                    } else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }

                } else {
                    if (sender != null) {
                        sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                    }
                }
            }

        } catch (SQLException e) {
            // A failed insert stops before the kick and the embed, so the only results are the
            // stack trace and the database error text.
            e.printStackTrace();
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }
}
