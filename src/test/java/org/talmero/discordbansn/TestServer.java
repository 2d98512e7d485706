package org.talmero.discordbansn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import org.talmero.discordbansn.Commands.WarnCommand;

import stubs.discord.DiscordStandIn;
import stubs.paper.ConsoleServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The plugin as the stand-in server loads it (from the test classpath), with an op player Admin
 * online and the Discord stand-in running in the same JVM.
 */
class TestServer implements AutoCloseable {
    static final Properties DISCORD;
    static final DiscordStandIn discord;

    static {
        try {
            DISCORD = DiscordStandIn.settings(new File("stubs/discord.properties"));
            discord = DiscordStandIn.start(DISCORD);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final ConsoleServer server;
    final File data;
    /**
     * Size of the Discord log when this server was created, so discord() skips lines left by
     * earlier servers.
     */
    private final int discordMark = discord.log.size();

    /**
     * config: pairs of a key and its YAML value that replace the test defaults in config.yml.
     */
    TestServer(Path folder, String... config) throws IOException {
        data = folder.resolve("plugins/DiscordBansN").toFile();
        data.mkdirs();
        Map<String, String> settings = new LinkedHashMap<>();
        // Quoted so that YAML loads the ids as strings, not as numbers.
        settings.put("discord-bot-id", "\"" + DISCORD.getProperty("token") + "\"");
        settings.put("discord-channel-id", "\"" + DISCORD.getProperty("channel-id") + "\"");
        settings.put("ban-role-id", "\"" + DISCORD.getProperty("ban-role-id") + "\"");
        settings.put("mute-role-id", "\"" + DISCORD.getProperty("mute-role-id") + "\"");
        // Pairs override the defaults in place and keep their order. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < config.length; i += 2) {
            settings.put(config[i], config[i + 1]);
        }
        List<String> lines = new ArrayList<>();
        settings.forEach((key, value) -> lines.add(key + ": " + value));
        Files.write(new File(data, "config.yml").toPath(), lines);
        server = new ConsoleServer(folder.toFile());
        server.load(TestServer.class.getClassLoader());
        server.run("op Admin");
        server.run("join Admin");
    }

    /** Runs a console line and returns what the server printed meanwhile. */
    List<String> run(String line) {
        int mark = server.log.size();
        server.run(line);
        // Copied, since a subList view cannot be relied on once the log grows.
        return List.copyOf(server.log.subList(mark, server.log.size()));
    }

    /** Waits for a line of the server's log containing text, and returns it. */
    String log(String text) {
        // Searches from the first line, so a line printed before this call also matches.
        return await(server.log, 0, text, 30);
    }

    /** Waits for a line the Discord stand-in printed since this server started, and returns it. */
    String discord(String text) {
        return discord(text, 30);
    }

    String discord(String text, int seconds) {
        return await(discord.log, discordMark, text, seconds);
    }

    /**
     * Rescans from index from every 50 ms until seconds have passed, and returns the earliest
     * matching line. With seconds 30, that is about 600 scans.
     */
    static String await(List<String> log, int from, String text, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (int i = from; i < log.size(); i++) {
                if (log.get(i).contains(text)) {
                    return log.get(i);
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail always throws; the return statement only satisfies the compiler.
        return fail("no line with \"" + text + "\" in " + log.subList(from, log.size()));
    }

    /** Each row of the query, read through the plugin's database; its columns joined by spaces. */
    static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        // Reads through the plugin's own connection, so the same call reads MySQL in MySqlTest. An
        // SQL NULL shows as "null", as in "1 Steve null".
        try (Connection connection = WarnCommand.DatabaseManager.getConnection();
             ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            while (resultSet.next()) {
                StringJoiner row = new StringJoiner(" ");
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.add(resultSet.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Stops the server and waits for the plugin to close its database, which it does after the
     * bot's shutdown, so no pool outlives the test.
     */
    @Override
    public void close() {
        // The mark is taken before stop, so only a close message from this shutdown ends the wait.
        int mark = server.log.size();
        server.stop();
        await(server.log, mark, "Database connection closed.", 30);
    }
}
