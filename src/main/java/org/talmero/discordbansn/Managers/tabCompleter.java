package org.talmero.discordbansn.Managers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Completes the argument being typed for the plugin's commands, filtered by what is typed so far:
 * online players, warn types and list options, and for unban and unwarn the names and ids stored
 * in the database. Free text such as reasons and durations gets no suggestions.
 */
public class tabCompleter implements TabCompleter {
    private final databaseManager DatabaseManager;

    public tabCompleter(databaseManager DatabaseManager) {
        this.DatabaseManager = DatabaseManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without this guard, args[args.length - 1] below would throw.
        if (args.length == 0) {
            return List.of();
        }
        // The key is the command name plus the position of the argument being typed, so "warn 2"
        // is the player after the type. getName() is the registered name, so an alias like pardon
        // completes as unban.
        List<String> options = switch (command.getName().toLowerCase() + " " + args.length) {
            case "ban 1", "tempban 1", "mute 1", "warn 2" -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            case "warn 1" -> List.of("yellow", "orange", "red");
            // UNION drops duplicates for a player who appears in both tables.
            case "unban 1" -> query("SELECT player FROM bans UNION SELECT player FROM tempbans");
            case "unwarn 1" -> query("SELECT DISTINCT player FROM warns");
            // args[0] is the player already typed. Ids come back as text.
            case "unwarn 2" -> query("SELECT id FROM warns WHERE player = ?", args[0]);
            case "banlist 1" -> List.of("bans", "tempbans", "all");
            case "discordbans 1" -> List.of("reload", "version");
            default -> List.of();
        };
        // An empty last argument matches every option. Matching ignores case.
        String typed = args[args.length - 1].toLowerCase();
        return options.stream().filter(option -> option.toLowerCase().startsWith(typed)).toList();
    }

    /**
     * The first column of every row the query returns; a database error gives no suggestions.
     */
    private List<String> query(String sql, String... params) {
        List<String> values = new ArrayList<>();
        try (Connection connection = DatabaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    values.add(resultSet.getString(1));
                }
            }
        } catch (SQLException e) {
            // The result keeps whatever rows were read before the error.
            e.printStackTrace();
        }
        return values;
    }
}
