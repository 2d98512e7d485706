/*
 * Records yellow, orange and red warnings for a player in the warns table, tells the issuer and
 * the target in chat, and posts an embed to a configured Discord channel. onCommand checks the
 * arguments and the Discord client, then dispatches on the warn type to one of three static
 * handlers. The handlers share the static database manager and Discord client that the constructor
 * sets, so an instance must be built before any handler runs. Warnings escalate: a third orange
 * warn issues a red warn and clears the player's orange warns. A third red warn can clear all the
 * player's warns and ban them.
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
import java.sql.Statement;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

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
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.parseDuration;

public class WarnCommand implements CommandExecutor {

    /**
     * Static so that the static handlers, which can be called without an instance, reach the same
     * database. Each constructor call overwrites it.
     */
    public static databaseManager DatabaseManager;

    /**
     * Discord client used to find the log channel. It is null until a WarnCommand is constructed.
     */
    private static JDA jda;

    /**
     * Both values go into static fields, so the most recently constructed instance decides what
     * every handler uses.
     */
    public WarnCommand(databaseManager DatabaseManager, JDA jda) {
        WarnCommand.DatabaseManager = DatabaseManager;
        WarnCommand.jda = jda;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Three arguments are the minimum for every type. The yellow and orange branches need a
        // fourth argument for the reason.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
            return true;
        }

        // Only this entry point checks the client. Code that calls the handlers directly bypasses
        // this check.
        if (jda == null) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-token"));
            return true;
        }

        // Layout is type, player, then either a duration and a reason (yellow, orange) or only a
        // reason (red). For example, "yellow Steve 2h spam here" gives type "yellow", player
        // "Steve", duration "2h" and reason "spam here".
        String player = args[1];
        String type = args[0].toLowerCase();

        switch (type) {
            case "yellow":
                // With exactly three arguments, copyOfRange(args, 3, 3) yields an empty array, so
                // building the reason before the length check does not throw.
                String yellowReason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
                    return true;
                }
                handleYellowWarn(sender.getName(), player, args[2], yellowReason);
                break;
            case "orange":
                String orangeReason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                if (args.length < 4) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
                    return true;
                }
                handleOrangeWarn(sender.getName(), player, args[2], orangeReason);
                break;
            case "red":
                // A red warn takes no duration, so the reason starts at index 2. For example, "red
                // Steve griefing base" gives the reason "griefing base".
                String redReason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("warn-usage"));
                    return true;
                }
                handleRedWarn(sender.getName(), player, redReason);
                break;
            default:
                // An unknown type gets a message with no red color prefix, and the method still
                // returns true.
                sender.sendMessage(DiscordBansN.config.getString("warn-invalid-type"));
                break;
        }

        return true;
    }

    /**
     * Stores a yellow warn that expires at now plus the parsed duration, then notifies the players
     * and Discord.
     */
    public static void handleYellowWarn(String sendername, String player, String duration, String reason) {
        // A sender that is not an online player, such as the console, resolves to null. That
        // sender then gets no chat feedback from any branch.
        Player sender = Bukkit.getPlayer(sendername);
        long warnDuration = parseDuration.ParseDuration(duration);
        // Computed before the -1 check, and only used once the duration has parsed.
        long unwarnTime = System.currentTimeMillis() + warnDuration;

        // An unparseable duration stores and posts nothing, whoever the issuer is. Only an online
        // issuer can be told why.
        if (warnDuration == -1) {
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            }
            return; // Return here to prevent executing subsequent code
        }

        // unwarn_time holds an absolute epoch-millisecond expiry. timenoformat keeps the duration
        // text as typed, which the warns listing prints as the total time.
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement tempwarnStatement = connection.prepareStatement(
                     "INSERT INTO warns (player, admin, reason, unwarn_time, type, timenoformat) VALUES (?, ?, ?, ?, 'yellow', ?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            tempwarnStatement.setString(1, player);
            tempwarnStatement.setString(2, sendername);
            tempwarnStatement.setString(3, reason);
            tempwarnStatement.setLong(4, unwarnTime);
            tempwarnStatement.setString(5, duration);
            tempwarnStatement.executeUpdate();

            // Stays -1 if the driver returns no key, and -1 is then shown as the warn ID in every
            // message and in the embed.
            int generatedId = -1;
            try (ResultSet generatedKeys = tempwarnStatement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    generatedId = generatedKeys.getInt(1);
                }
            }

            // An offline target is not told. The warn stays in the database.
            Player target = Bukkit.getPlayer(player);
            if (target != null && target.isOnline()) {
                target.sendMessage(ChatColor.YELLOW + DiscordBansN.config.getString("ywarn-player-message").replace("$reason$", reason).replace("$admin$", sendername).replace("$reason$", reason).replace("$id$", String.valueOf(generatedId)));
            }

            if (sender != null) {
                sender.sendMessage(ChatColor.YELLOW + DiscordBansN.config.getString("ywarn-success").replace("$player$", player).replace("$reason$", reason).replace("$id$", String.valueOf(generatedId)));
            }

            // Discord timestamps take epoch seconds. For example, an unwarnTime of 1700000060500
            // ms becomes 1700000060.
            OffsetDateTime unwarnTimestamp = Instant.ofEpochMilli(unwarnTime).atOffset(ZoneOffset.UTC);

            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.YELLOW);
            embedBuilder.setAuthor(DiscordBansN.config.getString("ywarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(generatedId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
            // Discord renders the "<t:seconds:R>" tag as a relative time in each reader's client.
            embedBuilder.addField(DiscordBansN.config.getString("ywarn-embed-time-field"), "<t:" + unwarnTimestamp.toEpochSecond() + ":R>", true);
            embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

            // A missing or empty channel ID skips the Discord post without telling anyone.
            String channelId = DiscordBansN.config.getString("discord-channel-id");
            if (channelId != null && !channelId.isEmpty()) {

                TextChannel channel = jda.getTextChannelById(channelId);
                if (channel != null) {
                    // The target is mentioned only if DiscordSRV is available, the player's UUID
                    // is linked to a Discord ID, and DiscordSRV's own client can resolve that
                    // user. Every other path posts the embed without a mention.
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
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    // An ID that resolves to no channel is reported only to an online issuer.
                    if (sender != null) {
                        sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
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

    /**
     * Same flow as the yellow warn, plus escalation: after the insert, the player's orange warns
     * are counted, and three or more trigger a red warn.
     */
    public static void handleOrangeWarn(String sendername, String player, String duration, String reason) {
        long warnDuration = parseDuration.ParseDuration(duration);
        long unwarnTime = System.currentTimeMillis() + warnDuration;
        Player sender = Bukkit.getPlayer(sendername);
        // Same check as the yellow warn: an invalid duration is never stored.
        if (warnDuration == -1) {
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-time-format-error"));
            }
            return;
        }

        // The count query is prepared here but runs only after the insert, so it includes the warn
        // just added.
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement checkWarnsStatement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM warns WHERE player = ? AND type = 'orange'");
             PreparedStatement tempwarnStatement = connection.prepareStatement(
                     "INSERT INTO warns (player, admin, reason, timenoformat, unwarn_time, type) VALUES (?, ?, ?, ?, ?, 'orange')",
                     Statement.RETURN_GENERATED_KEYS)) {

            // Insert the orange warn
            tempwarnStatement.setString(1, player);
            tempwarnStatement.setString(2, sendername);
            tempwarnStatement.setString(3, reason);
            tempwarnStatement.setString(4, duration);
            tempwarnStatement.setLong(5, unwarnTime);
            tempwarnStatement.executeUpdate();

            // Get the ID of the inserted orange warn
            int generatedId = -1;
            try (ResultSet generatedKeys = tempwarnStatement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    generatedId = generatedKeys.getInt(1);
                }
            }

            Player target = Bukkit.getPlayer(player);
            if (target != null && target.isOnline()) {
                target.sendMessage(ChatColor.GOLD + DiscordBansN.config.getString("owarn-player-message").replace("$reason$", reason).replace("$admin$", sendername).replace("$reason$", reason).replace("$id$", String.valueOf(generatedId)));
            }
            if (sender != null) {
                sender.sendMessage(ChatColor.GOLD + DiscordBansN.config.getString("owarn-success").replace("$player$", player).replace("$reason$", reason).replace("$id$", String.valueOf(generatedId)));
            }

            // Converted to epoch seconds for the Discord relative-time tag, as in the yellow warn.
            OffsetDateTime unwarnTimestamp = Instant.ofEpochMilli(unwarnTime).atOffset(ZoneOffset.UTC);

            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.decode("#f08605"));
            embedBuilder.setAuthor(DiscordBansN.config.getString("owarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(generatedId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
            embedBuilder.addField(DiscordBansN.config.getString("owarn-embed-time-field"), "<t:" + unwarnTimestamp.toEpochSecond() + ":R>", true);
            embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

            String channelId = DiscordBansN.config.getString("discord-channel-id");
            if (channelId != null && !channelId.isEmpty()) {

                TextChannel channel = jda.getTextChannelById(channelId);
                if (channel != null) {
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
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    if (sender != null) {
                        sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                    }
                }
            }
            // Check if the player already has 3 or more orange warns
            checkWarnsStatement.setString(1, player);
            try (ResultSet resultSet = checkWarnsStatement.executeQuery()) {
                if (resultSet.next() && resultSet.getInt(1) >= 3) {
                    // Convert orange warns to red warn
                    handleRedWarn(sendername, player, DiscordBansN.config.getString("owarn-give-red"));
                    // The delete uses a fresh connection after the red warn is stored. If the
                    // delete fails, it is only logged, and the red warn remains.
                    try (Connection deleteConnection = DatabaseManager.getConnection();
                         PreparedStatement deleteOrangeWarnsStatement = deleteConnection.prepareStatement(
                                 "DELETE FROM warns WHERE player = ? AND type = 'orange'")) {
                        deleteOrangeWarnsStatement.setString(1, player);
                        deleteOrangeWarnsStatement.executeUpdate();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            // Catches failures of the insert and the count. A failed insert skips both the
            // notifications and the escalation.
            e.printStackTrace();
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }

    /**
     * Stores a permanent red warn, notifies the players and Discord, then counts red warns. Three
     * or more can clear the player's warns and ban them, depending on configuration.
     */
    public static void handleRedWarn(String sendername, String player, String reason) {
        // Stays -1 if no generated key comes back.
        int generatedId = -1;

        Player sender = Bukkit.getPlayer(sendername);

        // The three select queries are bound here but run only after the insert, so the red count
        // includes the warn just stored.
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectRedWarnsStatement = connection.prepareStatement(
                     "SELECT id FROM warns WHERE player = ? AND type = 'red'");
             PreparedStatement selectOrangeWarnsStatement = connection.prepareStatement(
                    "SELECT id FROM warns WHERE player = ? AND type = 'orange'");
             PreparedStatement selectYellowWarnsStatement = connection.prepareStatement(
                    "SELECT id FROM warns WHERE player = ? AND type = 'yellow'");
             PreparedStatement redWarnStatement = connection.prepareStatement(
                     "INSERT INTO warns (player, admin, reason, unwarn_time, type, timenoformat) VALUES (?, ?, ?, 0, 'red', 0)",
                     Statement.RETURN_GENERATED_KEYS)) {
            selectRedWarnsStatement.setString(1, player);
            selectOrangeWarnsStatement.setString(1, player);
            selectYellowWarnsStatement.setString(1, player);
            redWarnStatement.setString(1, player);
            redWarnStatement.setString(2, sendername);
            redWarnStatement.setString(3, reason);
            // unwarn_time 0 marks the warn as never expiring. The warns listing shows remaining
            // time only when this value is above 0.
            redWarnStatement.executeUpdate();

            // Get the ID of the inserted red warn
            try (ResultSet generatedKeys = redWarnStatement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    generatedId = generatedKeys.getInt(1);
                }
            }

            Player target = Bukkit.getPlayer(player);
            if (target != null && target.isOnline()) {
                target.sendMessage(ChatColor.RED + DiscordBansN.config.getString("rwarn-player-message").replace("$reason$", reason).replace("$admin$", sendername).replace("$reason$", reason).replace("$id$", String.valueOf(generatedId)));
            }
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("rwarn-success").replace("$reason$", reason).replace("$player$", player).replace("$reason$", reason).replace("$id$", String.valueOf(generatedId)));
            }

            // There is no expiry field, unlike the yellow and orange embeds, because a red warn
            // has no end time.
            EmbedBuilder embedBuilder = new EmbedBuilder();
            embedBuilder.setColor(Color.RED);
            embedBuilder.setAuthor(DiscordBansN.config.getString("rwarn-embed-title").replace("$player$", player).replace("$id$", String.valueOf(generatedId)), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", player));
            embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
            embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

            String channelId = DiscordBansN.config.getString("discord-channel-id");
            if (channelId != null && !channelId.isEmpty()) {

                TextChannel channel = jda.getTextChannelById(channelId);
                if (channel != null) {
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
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                }
                else {
                    if (sender != null) {
                        sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
                    }
                }
            }
            // With 3 or more red warns, clear all of the player's warns and ban them
            try (ResultSet redResultSet = selectRedWarnsStatement.executeQuery()) {
                int redWarnCount = 0;
                while (redResultSet.next()) {
                    redWarnCount++;
                }
                if (redWarnCount >= 3) {
                    // When this flag is false, red warns keep accumulating, and every later red
                    // warn reaches this check again.
                    if (DiscordBansN.config.getBoolean("rwarn-ban-after-3")) {
                        // The query is executed a second time to walk the IDs, and each warn is
                        // deleted by ID on the same connection.
                        try (ResultSet resultSet = selectRedWarnsStatement.executeQuery()) {
                            while (resultSet.next()) {
                                int warnId = resultSet.getInt("id");

                                try (PreparedStatement deleteRedWarnStatement = connection.prepareStatement(
                                        "DELETE FROM warns WHERE id = ?")) {
                                    deleteRedWarnStatement.setInt(1, warnId);
                                    deleteRedWarnStatement.executeUpdate();
                                }
                            }
                            // Orange and then yellow warns are cleared the same way, so the player
                            // is left with no warns of any of the three types.
                            try (ResultSet orangeResultSet = selectOrangeWarnsStatement.executeQuery()) {
                                while (orangeResultSet.next()) {
                                    int warnId = orangeResultSet.getInt("id");

                                    try (PreparedStatement deleteOrangeWarnStatement = connection.prepareStatement(
                                            "DELETE FROM warns WHERE id = ?")) {
                                        deleteOrangeWarnStatement.setInt(1, warnId);
                                        deleteOrangeWarnStatement.executeUpdate();
                                    }
                                }
                            }
                            try (ResultSet yellowResultSet = selectYellowWarnsStatement.executeQuery()) {
                                while (yellowResultSet.next()) {
                                    int warnId = yellowResultSet.getInt("id");

                                    try (PreparedStatement deleteYellowWarnStatement = connection.prepareStatement(
                                            "DELETE FROM warns WHERE id = ?")) {
                                        deleteYellowWarnStatement.setInt(1, warnId);
                                        deleteYellowWarnStatement.executeUpdate();
                                    }
                                }
                            }

                            // The Discord ban notice names "CONSOLE" as the admin, while the bans
                            // row below records the issuing sender.
                            BanCommand.sendBanToDiscord(player, DiscordBansN.config.getString("rwarn-reason-ban"), "CONSOLE");

                            // The ban row has only player, admin and reason, with the configured
                            // red-warn ban reason.
                            PreparedStatement banStatement = connection.prepareStatement("INSERT INTO bans (player, admin, reason) VALUES (?, ?, ?)");
                            banStatement.setString(1, player);
                            banStatement.setString(2, sendername);
                            banStatement.setString(3, DiscordBansN.config.getString("rwarn-reason-ban"));
                            banStatement.executeUpdate();

                            // An online player is kicked at once with the ban kick message. An
                            // offline player is not kicked here.
                            if (Bukkit.getPlayer(player) != null) {
                                Bukkit.getPlayer(player).kick(Component.text(DiscordBansN.config.getString("ban-kick-message").replace("$admin$", sendername).replace("$reason$", DiscordBansN.config.getString("rwarn-reason-ban"))));
                            }
                        }
                    }

                }

            }
        } catch (SQLException e) {
            // Any database failure in the insert or the escalation ends up here. Work already
            // done, such as deletions, is not undone.
            e.printStackTrace();
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }

}
