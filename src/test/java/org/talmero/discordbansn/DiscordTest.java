/*
 * Starts the plugin against a fake Discord in a temporary folder, and checks how it starts and
 * stops, the bot login, the update check and DiscordSRV account links. It also checks the replies
 * of the slash commands and the metrics report. Each test builds its own TestServer; most close it
 * with try-with-resources. The shared fake Discord and system properties are reset in finally
 * blocks so later tests start from the defaults.
 */
package org.talmero.discordbansn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talmero.discordbansn.ServerTest.assertSent;
import static org.talmero.discordbansn.TestServer.DISCORD;
import static org.talmero.discordbansn.TestServer.discord;
import static org.talmero.discordbansn.TestServer.rows;

/**
 * Start and stop, the bot's login, the update check, DiscordSRV links, slash commands and metrics.
 */
class DiscordTest {
    @TempDir
    Path folder;

    @Test
    void enableWiresEverythingAndStopClosesTheDatabase() throws Exception {
        // Built without try-with-resources so that close can be called explicitly and the shutdown
        // log lines checked afterwards.
        TestServer s = new TestServer(folder);
        for (String step : List.of("Config successfully loaded", "JDA successfully enabled", "Database tables initialized!",
                "All commands successfully registered", "Completer registered", "SlashCommands successfully registered",
                "DiscordBansN successfully enabled")) {
            s.log("[DiscordBansN] " + step);
        }
        // On first start the default config, with its usage keys, is written to the data folder,
        // and the SQLite database file is created.
        assertTrue(Files.readString(s.data.toPath().resolve("config.yml")).contains("ban-usage:"));
        assertTrue(new File(s.data, "database.db").isFile());
        s.discord("activity: PLAYING Minecraft");
        s.discord("commands registered: ban, unban, mute, unmute, warn, unwarn, tempban");
        s.close();
        s.log("[DiscordBansN] DiscordBansN successfully disabled");
        s.log("[DiscordBansN] Database connection closed.");
    }

    @Test
    void updateCheckComparesWithTheLatestVersion() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            s.log("[DiscordBansN] You have last version.");
        }
        // The fake reports a newer release for the second start only. The finally block restores
        // 2.36 so other tests see an up-to-date plugin.
        discord.setLatestVersion("2.40");
        try (TestServer s = new TestServer(folder)) {
            s.log("[DiscordBansN] New version of plugin! Current: 2.36, latest: 2.40");
        } finally {
            discord.setLatestVersion("2.36");
        }
    }

    @Test
    void wrongTokenLeavesTheCommandsWithoutBot() throws Exception {
        // The extra arguments override one config key, here the bot token, with an invalid value.
        try (TestServer s = new TestServer(folder, "discord-bot-id", "\"wrong\"")) {
            s.log("[DiscordBansN] Failed to enable JDA");
            s.log("[DiscordBansN] DiscordBansN successfully enabled");
            // Without a logged-in bot the command is refused and nothing is stored.
            assertSent(s.run("ban Steve griefing"), "[console] §cThe Discord bot is not logged in. Check discord-bot-id.");
            assertEquals(List.of(), rows("SELECT player FROM bans"));
        }
    }

    @Test
    void linkedAccountsAreMentionedAndGetTheBanRole() throws Exception {
        // Takes the Discord id of the second configured member, which is the part before the
        // colon.
        String member = DISCORD.getProperty("members").split(",")[1].split(":")[0];
        // Builds the same UUID the server uses for an offline-mode player named Steve, so the link
        // file matches him.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(UTF_8));
        Path links = folder.resolve("plugins/DiscordSRV/linkedaccounts.json");
        Files.createDirectories(links.getParent());
        Files.writeString(links, "{\"" + member + "\": \"" + steve + "\"}");
        try (TestServer s = new TestServer(folder)) {
            s.run("ban Steve griefing");
            // Steve is linked, so the ban message mentions his Discord member and the ban role
            // follows the ban and the unban.
            s.discord("message #bans: <@" + member + "> [embed author: Steve was banned");
            s.discord("role " + DISCORD.getProperty("ban-role-id") + " added to " + member);
            s.run("unban Steve");
            s.discord("role " + DISCORD.getProperty("ban-role-id") + " removed from " + member);
            s.run("ban Alex griefing");
            // Alex has no link, so the embed is sent without a mention.
            s.discord("message #bans: [embed author: Alex was banned");
        }
        // A linked user whom DiscordSRV has not cached gets the mute embeds and role, unmentioned.
        System.setProperty("discordsrv.cached-users", "");
        try (TestServer s = new TestServer(folder)) {
            s.run("mute Steve 10m spam");
            s.discord("message #bans: [embed author: Steve was muted");
            s.discord("role " + DISCORD.getProperty("mute-role-id") + " added to " + member);
            s.run("unmute Steve");
            s.discord("message #bans: [embed author: Steve was unmuted");
            s.discord("role " + DISCORD.getProperty("mute-role-id") + " removed from " + member);
        } finally {
            // Cleared in finally so the empty cache does not leak into other tests.
            System.clearProperty("discordsrv.cached-users");
        }
    }

    @Test
    void slashCommandsRunTheInGameActions() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            s.run("join Steve");
            // The fake Discord user's name, Moderator, is stored and announced as the admin.
            assertEquals("Steve was banned: griefing", discord.slash("/ban player:Steve reason:griefing"));
            s.log("Steve was kicked: You were banned by Moderator: griefing");
            s.discord("[embed author: Steve was banned; Reason: griefing; Admin: Moderator");
            assertEquals(List.of("Steve Moderator griefing"), rows("SELECT player, admin, reason FROM bans"));
            // The ban check covers the permanent ban made just before.
            assertEquals("Steve is already banned.", discord.slash("/tempban player:Steve time:1h reason:again"));
            assertEquals("Steve was unbanned: No reason", discord.slash("/unban player:Steve"));
            assertEquals("Steve is not banned.", discord.slash("/unban player:Steve"));
            assertEquals("Steve was banned for 2h: spam", discord.slash("/tempban player:Steve time:2h reason:spam"));

            // The slash reply uses the full time format message from the config.
            assertEquals("Wrong time format. Use for example 30s, 10m, 2h, 7d or 1d12h.", discord.slash("/mute player:Alex time:soon reason:x"));
            assertEquals("Alex was muted for 10m: spam", discord.slash("/mute player:Alex time:10m reason:spam"));
            assertEquals("This player is already muted.", discord.slash("/mute player:Alex time:10m reason:spam"));
            assertEquals("Alex was unmuted.", discord.slash("/unmute player:Alex"));
            assertEquals("Alex is not muted.", discord.slash("/unmute player:Alex"));

            assertEquals("Alex got yellow warn #1: swearing", discord.slash("/warn type:yellow player:Alex reason:swearing time:1d"));
            // An orange warn without the time option gets the usage text.
            assertEquals("Usage: /warn <yellow|orange> <player> <time> <reason> or /warn red <player> <reason>",
                    discord.slash("/warn type:orange player:Alex reason:spam"));
            // Warn ids are global, so the red warn is #2 after yellow #1.
            assertEquals("Alex got red warn #2: spam", discord.slash("/warn type:red player:Alex reason:spam"));
            assertEquals("The warn type must be yellow, orange or red.", discord.slash("/warn type:blue player:Alex reason:spam"));
            assertEquals("Alex has no warn #3.", discord.slash("/unwarn player:Alex id:3"));
            assertEquals("Warn #1 of Alex was removed.", discord.slash("/unwarn player:Alex id:1"));
            assertEquals(List.of("Alex red"), rows("SELECT player, type FROM warns"));
            // Steve is left in tempbans from the 2h slash tempban. Alex's mute was removed, so
            // mutes adds nothing.
            assertEquals(List.of("Steve"), rows("SELECT player FROM tempbans UNION SELECT player FROM mutes"));
        }
    }

    @Test
    void metricsReportTheDiscordSrvPie() throws Exception {
        try (TestServer s = new TestServer(folder)) {
            // bStats sends its first report 3 to 6 minutes after the start.
            String report = s.discord("[bStats] report:", 400);
            assertTrue(report.contains("{\"chartId\":\"discordsrv_hook\",\"data\":{\"value\":\"false\"}}"), report);
        }
    }
}
