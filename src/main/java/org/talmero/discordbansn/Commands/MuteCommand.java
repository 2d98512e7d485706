/*
 * Mutes a player for a given time. onCommand checks the arguments and the Discord client, turns
 * the duration text into an unmute time and hands off to mutePlayer. mutePlayer refuses a player
 * who already has a mute, stores a row in the mutes table and tells the admin and the muted
 * player. It also calls sendMuteToDiscord, which posts an embed and gives the Discord mute role to
 * a linked account. The database manager and JDA client are static fields filled by the
 * constructor, so the static methods work only after an instance has been built.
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
import org.bukkit.entity.Player;
import org.talmero.discordbansn.DiscordBansN;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.parseDuration;

public class MuteCommand implements CommandExecutor {
    /**
     * Shared by every instance and by the static methods; each new instance replaces the previous
     * values.
     */
    private static databaseManager DatabaseManager;
    private static JDA jda;

    public MuteCommand(databaseManager DatabaseManager, JDA jda) {
        MuteCommand.DatabaseManager = DatabaseManager;
        MuteCommand.jda = jda;
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Three arguments are needed: the player, the duration and at least one word of reason.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("mute-usage"));
            return true;
        }

        // This check runs before any database work, so without a Discord client no mute is stored
        // at all.
        if (jda == null) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-token"));
            return true;
        }

        String playername = args[0];
        String durationString = args[1];
        // Every argument after the duration becomes the reason, joined by single spaces: {name,
        // time, "too", "loud"} gives "too loud".
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        long muteDuration = parseDuration.ParseDuration(durationString);

        // -1 is the parser's signal for text it cannot read; nothing is stored in that case.
        if (muteDuration == -1) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            return true;
        }

        // The unmute time is an absolute epoch-millisecond value: with a clock of 1,000,000 ms and
        // a parsed duration of 60,000 ms it is 1,060,000.
        long unmuteTime = System.currentTimeMillis() + muteDuration;

        mutePlayer(playername, sender.getName(), reason, unmuteTime, durationString);
        return true;
    }

    /**
     * Posts the mute embed; when DiscordSRV is present, a linked Discord user is given the mute
     * role, and mentioned when that user can be found.
     */
    public static void sendMuteToDiscord(String player, String sendername, String reason, long unmuteTime) {
        // This is null when no online player matches the admin's name, and then the
        // channel-not-found notice is skipped.
        Player sender = Bukkit.getPlayer(sendername);

        EmbedBuilder embedBuilder = new EmbedBuilder();

        OffsetDateTime unmuteTimestamp = Instant.ofEpochMilli(unmuteTime).atOffset(ZoneOffset.UTC);

        embedBuilder.setColor(Color.decode("#bdb12f"));
        embedBuilder.setAuthor(DiscordBansN.config.getString("mute-embed-title").replace("$player$", player), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
        embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
        // Discord renders <t:seconds:R> as a relative time, so the millisecond value is cut to
        // whole seconds: 1,060,000 ms becomes <t:1060:R>.
        embedBuilder.addField(DiscordBansN.config.getString("mute-embed-time-field"), "<t:" + unmuteTimestamp.toEpochSecond() + ":R>", true);
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

        String channelId = DiscordBansN.config.getString("discord-channel-id");

        // A null or empty channel id skips Discord entirely, the role step included, and nobody is
        // told.
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);

            if (channel != null) {

                if (DiscordBansN.checkDiscordSRV()) {
                    // The link is looked up by the UUID of the offline player with this name, so
                    // the target need not be online.
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(player).getUniqueId());
                    if (discordId != null) {
                        User user = DiscordUtil.getJda().getUserById(discordId);
                        // When a linked id exists but that user is not found, the embed is sent
                        // without a mention.
                        if (user != null) {
                            channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }

                        // The role is given by id in the channel's guild, found or not.
                        Guild guild = channel.getGuild();
                        // The role is added asynchronously after the embed has already been
                        // queued; if the config has no role id or the role is not found, no role
                        // is given.
                        if (guild != null && DiscordBansN.config.getString("mute-role-id") != null) {
                            Role role = guild.getRoleById(DiscordBansN.config.getString("mute-role-id"));
                            if (role != null) {
                                guild.addRoleToMember(UserSnowflake.fromId(discordId), role).queue();
                            }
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
    }

    public static void mutePlayer(String playername, String sendername, String reason, long unmuteTime, String durationString) {

        // Messages to the admin reach only an online player with that name; otherwise they are
        // skipped.
        CommandSender sender = Bukkit.getPlayer(sendername);

        // If EventListener.checkMute reports a mute for this name, nothing is inserted, posted or
        // sent to the player.
        if (EventListener.checkMute(playername).isPresent()) {
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("mute-already-muted"));
            }
            return;
        }

        // The row is written before any message or Discord post, so after an SQLException the only
        // notice is the database error text.
        try (Connection connection = DatabaseManager.getConnection()) {
            PreparedStatement muteStatement = connection.prepareStatement("INSERT INTO mutes (player, admin, reason, unmute_time) VALUES (?, ?, ?, ?)");
            muteStatement.setString(1, playername);
            muteStatement.setString(2, sendername);
            muteStatement.setString(3, reason);
            muteStatement.setLong(4, unmuteTime);
            muteStatement.executeUpdate();

            // success message
            if (sender != null) {
                sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("mute-success-muted").replace("$player$", playername).replace("$reason$", reason).replace("$time$", durationString));
            }
            // The Discord post comes after the admin's success message and before the muted player
            // is told.
            sendMuteToDiscord(playername, sendername, reason, unmuteTime);

            Player player = Bukkit.getPlayer(playername);
            if (player != null) {
                player.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("mute-player-message").replace("$admin$", sendername).replace("$reason$", reason).replace("$time$", durationString));
            }

        } catch (SQLException e) {
            if (sender != null) {
                sender.sendMessage(DiscordBansN.config.getString("error-database"));
            }
            e.printStackTrace();
        }
    }


}
