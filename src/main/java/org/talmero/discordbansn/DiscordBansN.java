/*
 * Plugin entry point that wires the moderation system together on enable and tears it down on
 * disable. onEnable loads the YAML config into the static config field, optionally checks for a
 * newer version, starts the Discord bot and connects the database. It then hands the JDA client
 * and database manager to the event listener, command executors, tab completers and slash
 * commands, registers bStats metrics and starts a repeating warn cleaner. The static config and
 * logger are read by other classes, so they are set before anything else runs. onDisable stops the
 * bot in the background and closes the database only after that.
 */
package org.talmero.discordbansn;

import dev.dejvokep.boostedyaml.YamlDocument;
import dev.dejvokep.boostedyaml.settings.dumper.DumperSettings;
import dev.dejvokep.boostedyaml.settings.general.GeneralSettings;
import dev.dejvokep.boostedyaml.settings.loader.LoaderSettings;
import dev.dejvokep.boostedyaml.settings.updater.UpdaterSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Activity.ActivityType;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.restaction.CommandListUpdateAction;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.talmero.discordbansn.Commands.BanCommand;
import org.talmero.discordbansn.Commands.BansCommand;
import org.talmero.discordbansn.Commands.DiscordBansCommand;
import org.talmero.discordbansn.Commands.MuteCommand;
import org.talmero.discordbansn.Commands.SlashCommands.BanSlashCommand;
import org.talmero.discordbansn.Commands.TempBanCommand;
import org.talmero.discordbansn.Commands.UnMuteCommand;
import org.talmero.discordbansn.Commands.UnWarnCommand;
import org.talmero.discordbansn.Commands.UnbanCommand;
import org.talmero.discordbansn.Commands.WarnCommand;
import org.talmero.discordbansn.Commands.WarnsCommand;
import org.talmero.discordbansn.Listener.EventListener;
import org.talmero.discordbansn.Managers.WarnCleaner;
import org.talmero.discordbansn.Managers.databaseManager;
import org.talmero.discordbansn.Managers.tabCompleter;

public final class DiscordBansN extends JavaPlugin {

    /**
     * Set by initializeDataBase, and this same instance is given to the listener, every executor,
     * every completer and the warn cleaner.
     */
    private databaseManager DatabaseManager;
    public static Logger logger;
    public static YamlDocument config;
    /**
     * Compared as an exact string with the first line of the remote version file.
     */
    public static final String CURRENT_VERSION = "2.36";
    private static final String VERSION_FILE_URL = "https://updates.example/discordbans/version.txt";
    /**
     * Stays null if enableJDA throws before build returns. If build succeeds but awaitReady fails,
     * it holds a client that is not ready.
     */
    public JDA jda;

    public void configoperation() throws IOException {

        // The file in the data folder is loaded with the bundled /config.yml as defaults.
        // requireNonNull fails fast when that resource is missing from the jar.
        config = YamlDocument.create(new File(getDataFolder(), "config.yml"),
                Objects.requireNonNull(getClass().getResourceAsStream("/config.yml")),
                GeneralSettings.DEFAULT,
                LoaderSettings.builder().setAutoUpdate(true).build(),
                DumperSettings.DEFAULT,
                UpdaterSettings.builder().build());
        // Writes the document to disk, then runs the updater against the bundled defaults.
        config.save();
        config.update();
    }

    public void enableJDA(){
        try {
            // The bot token is read from discord-bot-id, and the empty intent list starts the bot
            // with no gateway intents. The activity type is uppercased for the enum lookup, so
            // "playing" becomes PLAYING, and a name that matches no ActivityType throws into the
            // catch.
            jda = JDABuilder.createDefault(config.getString("discord-bot-id"), Collections.emptyList())
                    .addEventListeners(new BanSlashCommand())
                    .setActivity(Activity.of(ActivityType.valueOf(config.getString("general-activity-type").toUpperCase()), config.getString("general-activity-name")))
                    .build();
            // Blocks the enabling thread until the bot has connected, so the later steps see a
            // ready client. Any failure is only logged, and startup continues.
            jda.awaitReady();
            logger.info("JDA successfully enabled");
        } catch (Exception e) {
            e.printStackTrace();
            logger.severe("Failed to enable JDA");
        }
    }
    public void initializeDataBase(){
        String dbType = config.getString("database-type");
        String mysqlHost = config.getString("database-host");
        int mysqlPort = config.getInt("database-port");
        String mysqlDatabase = config.getString("database");
        String mysqlUsername = config.getString("database-username");
        String mysqlPassword = config.getString("database-password");

        // The plugin logger and the data folder path are passed along with the connection
        // settings, and database-port is read as an int.
        DatabaseManager = new databaseManager(dbType, mysqlHost, mysqlPort, mysqlDatabase, mysqlUsername, mysqlPassword, getLogger(), getDataFolder().getPath());
        DatabaseManager.connect();
        DatabaseManager.initialize();

    }
    public void disconnectdatabase(){
        // Guards against the case where onEnable never reached initializeDataBase.
        if (DatabaseManager != null) {
            DatabaseManager.disconnect();
        }
    }
    public void registerMetrics() {
        // The id passed to bStats. The pie chart reports "true" or "false" for whether DiscordSRV
        // is loaded.
        int pluginId = 23567;
        Metrics metrics = new Metrics(this, pluginId);
        metrics.addCustomChart(new SimplePie("discordsrv_hook", () -> String.valueOf(checkDiscordSRV())));

    }

    public void checkForUpdates() {
        logger.info("Checking for new version");
        // Runs synchronously during enable, and the connect and the read can each wait up to 5000
        // ms. The first line is trimmed and compared exactly, so "2.36" matches and any other
        // text, older or newer, logs the warning. An empty response makes readLine return null,
        // and the resulting exception is logged like a network error.
        try {
            URL url = new URL(VERSION_FILE_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String latestVersion = reader.readLine().trim();

                if (CURRENT_VERSION.equals(latestVersion)) {
                    logger.info("You have last version.");
                } else {
                    logger.warning("New version of plugin! Current: " + CURRENT_VERSION + ", latest: " + latestVersion);
                }
            }
        } catch (Exception e) {
            getLogger().severe("Error for check last version: " + e.getMessage());
        }
    }
    public void registerEvents(){
        // Runs after initializeDataBase because the listener receives the manager when it is
        // constructed.
        getServer().getPluginManager().registerEvents(new EventListener(DatabaseManager), this);
    }
    public void registerSlashCommands() {
        try {
            // updateCommands replaces the bot's whole global command list with the seven commands
            // below. queue sends it asynchronously, so the success log does not mean Discord
            // accepted it. If jda is null, the call throws and the exception is only printed.
            CommandListUpdateAction commands = jda.updateCommands();
            commands.addCommands(
                    Commands.slash("ban", "Ban a player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "reason", "Reason", true),
                    Commands.slash("unban", "Unban a player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "reason", "Reason", false),
                    Commands.slash("mute", "Mute a player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "time", "Duration", true)
                            .addOption(OptionType.STRING, "reason", "reason", true),
                    Commands.slash("unmute", "Unmute a player")
                            .addOption(OptionType.STRING, "player", "Player", true),
                    Commands.slash("warn", "Warn a player")
                            .addOption(OptionType.STRING, "type", "Type of warn", true)
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "reason", "Reason", true)
                            .addOption(OptionType.STRING, "time", "Duration(dont need if type red)", false),
                    Commands.slash("unwarn", "Unwarn a player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.INTEGER, "id", "Warn id", true),
                    Commands.slash("tempban", "Tempban player")
                            .addOption(OptionType.STRING, "player", "Player", true)
                            .addOption(OptionType.STRING, "time", "Duration", true)
                            .addOption(OptionType.STRING, "reason", "Reason", true)
            );
            commands.queue();
            logger.info("SlashCommands successfully registered");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void registerCommands(){
        // Each executor captures jda and DatabaseManager when it is built, so this runs after
        // enableJDA and initializeDataBase. A failed JDA start leaves the executors holding null.
        // BanCommand also receives the plugin so it can schedule kicks.
        getCommand("ban").setExecutor(new BanCommand(DatabaseManager, jda, this));
        getCommand("unban").setExecutor(new UnbanCommand(DatabaseManager, jda));
        getCommand("tempban").setExecutor(new TempBanCommand(DatabaseManager, jda, this));
        getCommand("discordbans").setExecutor(new DiscordBansCommand());
        getCommand("warn").setExecutor(new WarnCommand(DatabaseManager, jda));
        getCommand("unwarn").setExecutor(new UnWarnCommand(DatabaseManager, jda));
        getCommand("warns").setExecutor(new WarnsCommand(DatabaseManager));
        getCommand("mute").setExecutor(new MuteCommand(DatabaseManager, jda));
        getCommand("unmute").setExecutor(new UnMuteCommand(DatabaseManager, jda));
        getCommand("banlist").setExecutor(new BansCommand());
        logger.info("All commands successfully registered");
    }

    /**
     * Every listed command shares the same completer type, each with its own instance. "pardon"
     * is an alias of unban, so it finds the unban command and its executor.
     */
    public void registerCompleter(){
        getCommand("ban").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("warn").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("tempban").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("unwarn").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("banlist").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("mute").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("discordbans").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("unban").setTabCompleter(new tabCompleter(DatabaseManager));
        getCommand("pardon").setTabCompleter(new tabCompleter(DatabaseManager));
        logger.info("Completer registered");
    }
    public static boolean checkDiscordSRV() {
        // Bukkit's getPlugin finds a loaded plugin whether or not it is enabled.
        Plugin discordSRVPlugin = Bukkit.getPluginManager().getPlugin("DiscordSRV");
        if (discordSRVPlugin != null) {
            return true;
        } else{
            return false;
        }
    }
    @Override
    public void onEnable() {

        // Set first because every later step logs through this static logger.
        logger = getLogger();

        try {
            configoperation();
            logger.info("Config successfully loaded");
        } catch (IOException e) {
            e.printStackTrace();
            logger.info("Config was not loaded. If its bug please report it in Discord");
        }
        // The check-for-updates option gates the blocking HTTP call.
        if(config.getBoolean("check-for-updates")){
            checkForUpdates();
        }
        // The bot and the database are created before the listener, executors, completers and
        // slash commands that capture them.
        enableJDA();
        initializeDataBase();
        registerEvents();
        registerCommands();
        registerCompleter();
        registerSlashCommands();
        registerMetrics();
        // Runs on the main thread with a delay of 0 and a period of 20 * 20 = 400 ticks, which is
        // every 20 seconds at the normal 20 ticks per second.
        new WarnCleaner(DatabaseManager).runTaskTimer(this, 0, 20 * 20);

        logger.info("DiscordBansN successfully enabled");
    }
    @Override
    public void onDisable() {
        if (jda != null) {
            // JDA is stopped on a pool thread so the server thread does not wait out a shutdown of
            // up to 10 seconds. thenRun closes the database only after that finishes, including
            // after a timeout or an interrupt.
            CompletableFuture.runAsync(() -> {
                try {
                    jda.shutdown();
                    if (!jda.awaitShutdown(10, TimeUnit.SECONDS)) {
                        logger.warning("JDA shutdown timed out");
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.severe("JDA shutdown interrupted: " + e.getMessage());
                }
            }).thenRun(() -> {
                disconnectdatabase();
            });
        } else {
            disconnectdatabase();
        }

        // Logged right away, before the background shutdown and the database disconnect have
        // finished.
        logger.info("DiscordBansN successfully disabled");
    }
}
