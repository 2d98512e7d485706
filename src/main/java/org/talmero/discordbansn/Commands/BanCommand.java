/*
 * Bans a Minecraft player by name, either from the /ban command or from other code that calls
 * banPlayer directly. banPlayer first asks checktempBan and checkBan whether the player already
 * has a row in tempbans or bans. It then inserts a bans row, deletes every red, orange and yellow
 * warn of that player, confirms to the sender, posts an embed through sendBanToDiscord and kicks
 * the player if online. The database manager, JDA client and plugin are static fields filled by
 * the constructor, so an instance must be built before any static method is used.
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
import java.util.Arrays;
import java.util.Optional;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;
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

public class BanCommand implements CommandExecutor {
    /**
     * Static and shared by every instance: each new BanCommand overwrites all three, and the
     * static methods read whatever the latest constructor stored.
     */
    private static databaseManager DatabaseManager;
    private static JDA jda;

    private static DiscordBansN plugin;
    public BanCommand(databaseManager DatabaseManager, JDA jda, DiscordBansN plugin) {
        BanCommand.DatabaseManager = DatabaseManager;
        BanCommand.jda = jda;
        BanCommand.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A player name and at least one reason word are required, so a bare name shows the usage
        // text. Returning true on every path keeps Bukkit from printing the command's own usage
        // message.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("ban-usage") );
            return true;
        }
        // jda is null when the plugin's JDA setup threw before build returned, and the ban is
        // refused because the Discord step could not run.
        if (jda == null) {
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-token"));
            return true;
        }
        String playerName = args[0];
        // Everything after the name becomes the reason. For example, the args Steve griefing spawn
        // give player Steve and reason "griefing spawn".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        banPlayer(playerName, sender, reason, sender.getName());
        return true;
    }
    public static void banPlayer(String playerName, CommandSender sender, String reason, String sendername){
        // Both lookups return empty on a database error, so a failing lookup lets the ban go
        // ahead. The early return also needs a non-null sender, so with a null sender an existing
        // ban does not stop the insert.
        Optional<BanInfo> tempbanInfo = checktempBan(playerName);
        Optional<BanInfo> banInfo = checkBan(playerName);
        if ((tempbanInfo.isPresent() || banInfo.isPresent()) && sender != null){
            sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("player-already-banned").replace("$player$", playerName).replace("$admin$", sender.getName()).replace("$reason$", reason));
            return;
        }
        // One connection serves every statement, and try-with-resources closes the statements and
        // the connection even when a step throws.
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement selectRedWarnsStatement = connection.prepareStatement(
                     "SELECT id FROM warns WHERE player = ? AND type = 'red'");
             PreparedStatement selectOrangeWarnsStatement = connection.prepareStatement(
                     "SELECT id FROM warns WHERE player = ? AND type = 'orange'");
             PreparedStatement selectYellowWarnsStatement = connection.prepareStatement(
                     "SELECT id FROM warns WHERE player = ? AND type = 'yellow'");

             PreparedStatement banStatement = connection.prepareStatement(
                     "INSERT INTO bans (player, admin, reason) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {

            banStatement.setString(1, playerName);
            banStatement.setString(2, sendername);
            banStatement.setString(3, reason);
            banStatement.executeUpdate();

            int generatedId = -1;
            // Reads the key generated for the new bans row, which stays at -1 when the driver
            // returns no key.
            try (ResultSet generatedKeys = banStatement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    generatedId = generatedKeys.getInt(1);
                }
            }
            selectRedWarnsStatement.setString(1, playerName);
            selectOrangeWarnsStatement.setString(1, playerName);
            selectYellowWarnsStatement.setString(1, playerName);
            // Each warn is removed by its id with its own DELETE. The orange and yellow passes are
            // nested inside this block, so the red result set stays open while they run on the
            // same connection.
            try (ResultSet resultSet = selectRedWarnsStatement.executeQuery()) {
                while (resultSet.next()) {
                    int warnId = resultSet.getInt("id");
                    try (PreparedStatement deleteRedWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                        deleteRedWarnStatement.setInt(1, warnId);
                        deleteRedWarnStatement.executeUpdate();
                    }
                }

                try (ResultSet orangeResultSet = selectOrangeWarnsStatement.executeQuery()) {
                    while (orangeResultSet.next()) {
                        int warnId = orangeResultSet.getInt("id");
                        try (PreparedStatement deleteOrangeWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                            deleteOrangeWarnStatement.setInt(1, warnId);
                            deleteOrangeWarnStatement.executeUpdate();
                        }
                    }
                }

                try (ResultSet yellowResultSet = selectYellowWarnsStatement.executeQuery()) {
                    while (yellowResultSet.next()) {
                        int warnId = yellowResultSet.getInt("id");
                        try (PreparedStatement deleteYellowWarnStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ?")) {
                            deleteYellowWarnStatement.setInt(1, warnId);
                            deleteYellowWarnStatement.executeUpdate();
                        }
                    }
                }
            }
            // A null sender gets no confirmation, but the Discord post and the kick still happen.
            if (sender != null) {
                sender.sendMessage(ChatColor.GREEN + DiscordBansN.config.getString("ban-successfully-baned").replace("$player$", playerName).replace("$reason$", reason));
            }
            // Reached only when the insert and all deletes succeed, because any SQLException above
            // jumps to the catch and skips the post and the kick.
            sendBanToDiscord(playerName, reason, sendername);
            Player minecraftPlayer = Bukkit.getPlayer(playerName);
            if (minecraftPlayer != null && minecraftPlayer.isOnline()) {
                // runTask defers the kick to the server's main thread on a later tick, whatever
                // thread called banPlayer. The lambda uses the Player object looked up here.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    minecraftPlayer.kick(Component.text(DiscordBansN.config.getString("ban-kick-message").replace("$admin$",  sendername).replace("$reason$",  reason)));
                });
            }

        } catch (SQLException e) {
            // The error is printed to the server log, and only a non-null sender is told.
            e.printStackTrace();
            if (sender != null) {
                sender.sendMessage(ChatColor.RED + DiscordBansN.config.getString("error-database"));
            }
        }
    }
    /**
     * Posts the ban embed to the configured channel. If DiscordSRV links the player to a Discord
     * account, it mentions that user and adds the configured ban role in the channel's guild.
     * Without a link, it posts only the embed. A blank channel id disables the notification
     * entirely.
     */
    public static void sendBanToDiscord(String playerName, String reason, String sendername) {
        // The embed is built once and reused by whichever send path is taken below.
        EmbedBuilder embedBuilder = new EmbedBuilder();
        embedBuilder.setColor(Color.decode("#75080A"));
        // setAuthor's third argument is the icon URL, built from a config template with $player$
        // filled in.
        embedBuilder.setAuthor(DiscordBansN.config.getString("ban-embed-title").replace("$player$", playerName), null, DiscordBansN.config.getString("general-embed-author-url").replace("$player$", playerName));
        embedBuilder.addField(DiscordBansN.config.getString("general-reason-embed-field"), reason, true);
        embedBuilder.addField(DiscordBansN.config.getString("general-admin-embed-field"), sendername, true);

        String channelId = DiscordBansN.config.getString("discord-channel-id");
        if (channelId != null && !channelId.isEmpty()) {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel != null) {

                // Without DiscordSRV there is no account link to look up, so only the embed is
                // sent.
                if (DiscordBansN.checkDiscordSRV()) {
                    // The Minecraft name is turned into a UUID through the offline-player lookup,
                    // and DiscordSRV maps that UUID to a linked Discord id, or null when the
                    // account is unlinked.
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(playerName).getUniqueId());
                    if (discordId != null) {
                        // The user is looked up in DiscordSRV's own JDA client, not in this
                        // plugin's. A miss still sends the embed, only without a mention.
                        User user = DiscordUtil.getJda().getUserById(discordId);
                        if (user != null) {
                            channel.sendMessage(user.getAsMention()).addEmbeds(embedBuilder.build()).queue();
                        } else {
                            channel.sendMessageEmbeds(embedBuilder.build()).queue();
                        }
                        // The role is given by id in the channel's guild, found or not.
                        Guild guild = channel.getGuild();
                        // An absent ban-role-id key skips the role, as does an id that matches no
                        // role in that guild.
                        if (guild != null && DiscordBansN.config.getString("ban-role-id") != null) {
                            Role role = guild.getRoleById(DiscordBansN.config.getString("ban-role-id"));
                            if (role != null) {
                                // UserSnowflake.fromId lets the role be added from the id alone,
                                // so this does not need the cached User found above.
                                guild.addRoleToMember(UserSnowflake.fromId(discordId), role).queue();
                            }
                        }
                    } else {
                        channel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    channel.sendMessageEmbeds(embedBuilder.build()).queue();
                }
            } else if (Bukkit.getPlayer(sendername) != null) {
                Bukkit.getPlayer(sendername).sendMessage(ChatColor.RED + DiscordBansN.config.getString("general-discord-channel-not-found"));
            }
        }
    }
    /**
     * Only the first bans row for the exact name counts, and timeLeft is always "0". A
     * SQLException is printed and returns empty, the same result as "not banned".
     */
    public static Optional<BanInfo> checkBan(String player) {
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement checkStatement = connection.prepareStatement("SELECT reason, admin FROM bans WHERE player = ?")) {
            checkStatement.setString(1, player);

            try (ResultSet resultSet = checkStatement.executeQuery()) {
                if (resultSet.next()) {
                    String reason = resultSet.getString("reason");
                    String admin = resultSet.getString("admin");
                    String timeLeft = "0";
                    return Optional.of(new BanInfo(reason, admin, timeLeft));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return Optional.empty();
    }
    /**
     * The same lookup run against tempbans. No expiry column is read, so timeLeft is "0" here too,
     * and banPlayer only checks whether a row exists.
     */
    public static Optional<BanInfo> checktempBan(String player) {
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement checkStatement = connection.prepareStatement("SELECT reason, admin FROM tempbans WHERE player = ?")) {
            checkStatement.setString(1, player);

            try (ResultSet resultSet = checkStatement.executeQuery()) {
                if (resultSet.next()) {
                    String reason = resultSet.getString("reason");
                    String admin = resultSet.getString("admin");
                    String timeLeft = "0";
                    return Optional.of(new BanInfo(reason, admin, timeLeft));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return Optional.empty();
    }
}
