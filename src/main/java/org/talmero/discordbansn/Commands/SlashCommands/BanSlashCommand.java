/*
 * Runs the bot's slash commands for banning, muting and warning players by calling the same static
 * helpers as the in-game commands, then replies on Discord with one config message. Each
 * invocation reads every option once, checks the command's preconditions, and only then calls the
 * helper. Because the helpers get no Player sender, the outcome is not reported back, so for warns
 * and unwarns the database is queried directly to find the id to put in the reply. An unknown
 * command name gets no reply.
 */
package org.talmero.discordbansn.Commands.SlashCommands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;

import org.talmero.discordbansn.Commands.BanCommand;
import org.talmero.discordbansn.Commands.MuteCommand;
import org.talmero.discordbansn.Commands.TempBanCommand;
import org.talmero.discordbansn.Commands.UnMuteCommand;
import org.talmero.discordbansn.Commands.UnWarnCommand;
import org.talmero.discordbansn.Commands.UnbanCommand;
import org.talmero.discordbansn.Commands.WarnCommand;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.parseDuration;

import static org.talmero.discordbansn.DiscordBansN.config;

/**
 * Runs the bot's slash commands through the same static helpers as the in-game commands, with the
 * Discord user's name as the admin. The helpers only message a Player sender, so each outcome is
 * checked here and answered with the config message the in-game command uses for it.
 */
public class BanSlashCommand extends ListenerAdapter {

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Passed wherever a helper takes the admin, so stored rows and embeds show the Discord
        // account name.
        String admin = event.getUser().getName();
        String player = event.getOption("player", OptionMapping::getAsString);
        // Only unban has an optional reason; the other commands require one.
        String reason = event.getOption("reason", config.getString("unban-no-reason"), OptionMapping::getAsString);
        String time = event.getOption("time", OptionMapping::getAsString);
        // Parsed up front for every command. A missing time option is null, which ParseDuration
        // turns into -1. For example "1d12h" gives 86,400,000 + 43,200,000 = 129,600,000 ms. Only
        // tempban, mute and yellow or orange warns look at the result.
        long duration = parseDuration.ParseDuration(time);

        // Each case yields the reply text. Precondition checks yield before the helper is called,
        // so a refused command changes nothing in the database.
        String reply = switch (event.getName()) {
            case "ban" -> {
                // The sender argument is null, so the helper sends no in-game message and the
                // reply is built here.
                BanCommand.banPlayer(player, null, reason, admin);
                yield message("ban-successfully-baned", player, reason, time);
            }
            case "tempban" -> {
                // The format is checked before the ban state, so a bad time is reported even for a
                // player who is already banned.
                if (duration == -1) {
                    yield config.getString("general-time-format-error");
                }
                if (isBanned(player)) {
                    yield message("player-already-banned", player, reason, time);
                }
                // Gets the relative duration in milliseconds plus the raw text, which is used for
                // display.
                TempBanCommand.tempbanPlayer(admin, duration, player, reason, time);
                yield message("tempban-successfully-banned", player, reason, time);
            }
            case "unban" -> {
                // Looks in both the permanent and temporary ban tables through isBanned, so unban
                // works for either kind.
                if (!isBanned(player)) {
                    yield message("unban-player-not-banned", player, reason, time);
                }
                UnbanCommand.UnbanPlayer(player, null, reason, admin);
                yield message("unban-successfully", player, reason, time);
            }
            case "mute" -> {
                if (duration == -1) {
                    yield config.getString("general-time-format-error");
                }
                // An Optional that is present means the player has an active mute.
                if (EventListener.checkMute(player).isPresent()) {
                    yield config.getString("mute-already-muted");
                }
                // The expiry is absolute: with "10m" it is the current time plus 600,000 ms.
                MuteCommand.mutePlayer(player, admin, reason, System.currentTimeMillis() + duration, time);
                yield message("mute-success-muted", player, reason, time);
            }
            case "unmute" -> {
                if (EventListener.checkMute(player).isEmpty()) {
                    yield message("unmute-player-not-muted", player, reason, time);
                }
                UnMuteCommand.unMutePlayer(player, admin);
                yield message("unmute-success-unmuted", player, reason, time);
            }
            case "warn" -> {
                // Lowercased so that "Red" or "YELLOW" match the branches below and pick the right
                // config key.
                String type = event.getOption("type", OptionMapping::getAsString).toLowerCase();
                // Red warns take no time, so this branch skips the time checks and accepts a null
                // time option.
                if (type.equals("red")) {
                    WarnCommand.handleRedWarn(admin, player, reason);
                } else if (!type.equals("yellow") && !type.equals("orange")) {
                    yield config.getString("warn-invalid-type");
                } else if (time == null) {
                    yield config.getString("warn-usage");
                } else if (duration == -1) {
                    yield config.getString("general-time-format-error");
                } else if (type.equals("yellow")) {
                    WarnCommand.handleYellowWarn(admin, player, time, reason);
                } else {
                    WarnCommand.handleOrangeWarn(admin, player, time, reason);
                }
                // ywarn-success, owarn-success or rwarn-success, with the id of the newest warn.
                String id = String.valueOf(queryInt("SELECT MAX(id) FROM warns WHERE player = ?", player));
                // The first letter of the type picks the key: "yellow" gives ywarn-success. $id$
                // is replaced after the shared placeholders.
                yield message(type.charAt(0) + "warn-success", player, reason, time).replace("$id$", id);
            }
            case "unwarn" -> {
                int id = event.getOption("id", OptionMapping::getAsInt);
                // A count of 0 covers an id that does not exist, an id that belongs to another
                // player, and a failed query.
                if (queryInt("SELECT COUNT(*) FROM warns WHERE id = ? AND player = ?", id, player) == 0) {
                    yield message("unwarn-id-not-found", player, reason, time).replace("$id$", String.valueOf(id));
                }
                // The id is passed both as an int and as its decimal text.
                UnWarnCommand.UnWarnPlayer(id, player, String.valueOf(id), admin);
                yield message("unwarn-success", player, reason, time).replace("$id$", String.valueOf(id));
            }
            // For command names not handled here the reply stays null and nothing is sent.
            default -> null;
        };
        if (reply != null) {
            event.reply(reply).queue();
        }
    }

    /**
     * A player counts as banned if there is a row in either the permanent or the temporary ban
     * lookup.
     */
    private static boolean isBanned(String player) {
        return BanCommand.checkBan(player).isPresent() || BanCommand.checktempBan(player).isPresent();
    }

    /**
     * Fills $player$, $reason$ and $time$. If no time option was given, String.valueOf turns the
     * null time into "null".
     */
    private static String message(String key, String player, String reason, String time) {
        return config.getString(key).replace("$player$", player).replace("$reason$", reason).replace("$time$", String.valueOf(time));
    }

    /**
     * The first column of the first row, or 0 when there is none or the query fails.
     */
    private static int queryInt(String sql, Object... params) {
        // Each call opens its own connection, and try-with-resources closes the statement and
        // connection even on error.
        try (Connection connection = WarnCommand.DatabaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters start at 1. setObject lets int ids and String names share one
                // varargs list.
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                // An empty result, such as COUNT with no rows or MAX on a player with no warns,
                // gives 0.
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
