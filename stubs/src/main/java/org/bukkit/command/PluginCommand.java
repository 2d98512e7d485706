// Stand-in for the Paper server API: a command declared in a plugin's plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private final List<String> aliases = new ArrayList<>();
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, List<?> aliases, Plugin owner) {
        super(name);
        this.usage = usage == null ? "/" + name : usage;
        if (aliases != null) {
            aliases.forEach(alias -> this.aliases.add(alias.toString().toLowerCase()));
        }
        this.owner = owner;
    }

    /** The other names plugin.yml gives this command, lowercased. */
    public List<String> getAliases() {
        return aliases;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here; this stub throws IllegalStateException.
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "': plugin "
                    + owner.getDescription().getName() + " is disabled");
        }
        boolean done = false;
        try {
            // No permission test runs first, unlike Bukkit, which checks the command's permission
            // and returns true when it fails.
            done = executor != null && executor.onCommand(sender, this, label, args);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return true;
        }
        if (!done && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> r = null;
        if (completer != null) {
            try {
                r = completer.onTabComplete(sender, this, label, args);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return List.of();
            }
        }
        if (r != null) {
            return r;
        }
        // Default: names of online players starting with the last argument.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(last)) {
                names.add(p.getName());
            }
        }
        return names;
    }
}
