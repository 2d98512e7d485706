/*
 * Drives the plugin's in-game commands through a test server, typed by the op player Admin or by
 * the console. Each test checks three things: the chat lines sent back, the log and Discord
 * messages the command produces, and the rows left in the SQLite tables. Tests cover bans,
 * tempbans, unbans, mutes, warn escalation, listings, reload, usage messages and tab completion.
 */
package org.talmero.discordbansn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talmero.discordbansn.TestServer.rows;

/**
 * The in-game commands, typed by the op player Admin or the console.
 */
class CommandsTest extends ServerTest {
    /**
     * Reads the first row of the query as an epoch-millisecond timestamp and returns how many
     * milliseconds remain until it.
     */
    static long inFuture(String sql) throws Exception {
        return Long.parseLong(rows(sql).getFirst()) - System.currentTimeMillis();
    }

    @Test
    void banKicksClearsWarnsAndAnnounces() throws Exception {
        // Steve must be online for the kick and the log line to happen.
        s.run("join Steve");
        // A red warn made before the ban lets the test show that the ban deletes the player's
        // warns.
        s.run("warn red Steve spam");
        assertSent(s.run("as Admin ban Steve x-ray use"), "[Admin] §aSteve was banned: x-ray use");
        s.log("Steve was kicked: You were banned by Admin: x-ray use");
        s.discord("message #bans: [embed author: Steve was banned; Reason: x-ray use; Admin: Admin; colour: #75080A]");
        assertEquals(List.of("Steve Admin x-ray use"), rows("SELECT player, admin, reason FROM bans"));
        assertEquals(List.of(), rows("SELECT id FROM warns"));

        // A second ban is refused and leaves a single row.
        assertSent(s.run("as Admin ban Steve again"), "[Admin] §cSteve is already banned.");
        assertEquals(1, rows("SELECT player FROM bans").size());
    }

    @Test
    void tempbanStoresUnbanTimeKicksAndAnnounces() throws Exception {
        s.run("join Steve");
        assertSent(s.run("as Admin tempban Steve 1h griefing"), "[Admin] §aSteve was banned for 1h: griefing");
        s.log("Steve was kicked: You were banned by Admin: griefing");
        s.discord("[embed author: Steve was banned for a time; Reason: griefing; Unban: <t:");
        long left = inFuture("SELECT unban_time FROM tempbans WHERE player = 'Steve'");
        // The lower bound allows up to 10 seconds between storing the time and reading it back.
        // For example 1h is 3,600,000 ms, so anything in (3,590,000, 3,600,000] passes.
        assertTrue(left > 3_590_000 && left <= 3_600_000, "unban in " + left);
        // A tempban on a player who is already banned is refused with the same message as ban.
        assertSent(s.run("as Admin tempban Steve 2h more"), "[Admin] §cSteve is already banned.");
    }

    @Test
    void durationsAreNumberAndUnitGroups() throws Exception {
        // 1d12h = 86,400,000 + 43,200,000 = 129,600,000 ms. Each duration bans its own player, "P"
        // plus the text, so every row can be looked up separately.
        Map<String, Long> valid = Map.of("30s", 30_000L, "10m", 600_000L, "2h", 7_200_000L, "7d", 604_800_000L, "1d12h", 129_600_000L);
        for (Map.Entry<String, Long> duration : valid.entrySet()) {
            // Console tempbans, so no sender output is checked. Only the stored unban time is
            // checked.
            s.run("tempban P" + duration.getKey() + " " + duration.getKey() + " x");
            long left = inFuture("SELECT unban_time FROM tempbans WHERE player = 'P" + duration.getKey() + "'");
            assertTrue(left > duration.getValue() - 10_000 && left <= duration.getValue(), duration + " gave " + left);
        }
        // None of these is a whole sequence of number-and-unit groups: a bare number, a bare unit,
        // an unknown unit, a trailing number, a decimal and a word.
        for (String invalid : List.of("10", "m", "5x", "1h30", "1.5h", "soon")) {
            assertSent(s.run("as Admin tempban Q " + invalid + " x"), "[Admin] §cWrong time format.");
        }
        // A console yellow or orange warn with a bad time stores no row.
        s.run("warn yellow Q 1x x");
        s.run("warn orange Q zz x");
        assertEquals(List.of(), rows("SELECT player FROM tempbans WHERE player = 'Q' UNION SELECT player FROM warns"));
    }

    @Test
    void unbanClearsBothTables() throws Exception {
        s.run("ban Alex griefing");
        s.run("tempban Bob 1h spam");
        // pardon is an alias of unban. Everything after the player name becomes the reason.
        assertSent(s.run("as Admin pardon Alex appeal accepted"), "[Admin] §aAlex was unbanned: appeal accepted");
        // With no reason given, the message falls back to the configured "No reason".
        assertSent(s.run("as Admin unban Bob"), "[Admin] §aBob was unbanned: No reason");
        s.discord("[embed author: Alex was unbanned; Reason: appeal accepted; Admin: Admin; colour: #00FF00]");
        assertEquals(List.of(), rows("SELECT player FROM bans UNION SELECT player FROM tempbans"));
        // Once both tables are empty, another unban reports the player as not banned.
        assertSent(s.run("as Admin unban Alex"), "[Admin] §cAlex is not banned.");
    }

    @Test
    void muteStoresExpiryAndTellsThePlayer() throws Exception {
        s.run("join Steve");
        List<String> output = s.run("as Admin mute Steve 10m spam");
        assertSent(output, "[Admin] §aSteve was muted for 10m: spam");
        // The muted player is also told who muted them, for how long and why.
        assertSent(output, "[Steve] §aYou were muted by Admin for 10m: spam");
        s.discord("[embed author: Steve was muted; Reason: spam; Unmute: <t:");
        long left = inFuture("SELECT unmute_time FROM mutes WHERE player = 'Steve'");
        // 10m is 600,000 ms, and the same 10-second margin is allowed as for tempbans.
        assertTrue(left > 590_000 && left <= 600_000, "unmute in " + left);

        assertSent(s.run("as Admin mute Steve 10m again"), "[Admin] §cThis player is already muted.");
        // A bad time is refused before anything is stored, so exactly one mute row remains.
        assertSent(s.run("as Admin mute Alex soon x"), "[Admin] §cWrong time format.");
        assertEquals(1, rows("SELECT id FROM mutes").size());
    }

    @Test
    void unmuteRemovesTheMute() throws Exception {
        s.run("mute Steve 10m spam");
        assertSent(s.run("as Admin unmute Steve"), "[Admin] §aSteve was unmuted.");
        s.discord("[embed author: Steve was unmuted; Admin: Admin; colour: #00FF00]");
        assertEquals(List.of(), rows("SELECT id FROM mutes"));
        // A second unmute finds no row and is refused.
        assertSent(s.run("as Admin unmute Steve"), "[Admin] §cSteve is not muted.");
    }

    @Test
    void warnsEscalateFromOrangeToRedToBan() throws Exception {
        s.run("join Steve");
        List<String> output = s.run("as Admin warn yellow Steve 1d swearing");
        assertSent(output, "[Steve] §eYou got yellow warn #1 from Admin: swearing");
        assertSent(output, "[Admin] §eSteve got yellow warn #1: swearing");
        s.discord("[embed author: Steve got yellow warn #1; Expires: <t:");
        long left = inFuture("SELECT unwarn_time FROM warns WHERE id = 1");
        assertTrue(left > 86_390_000 && left <= 86_400_000, "unwarn in " + left);
        // The raw duration text is stored next to the type, for later listings.
        assertEquals(List.of("yellow 1d"), rows("SELECT type, timenoformat FROM warns"));

        // Three orange warns turn into one red warn with the reason "3 orange warns", and the
        // orange rows are deleted. The earlier yellow warn stays.
        for (int i = 0; i < 3; i++) {
            s.run("as Admin warn orange Steve 1d spam");
        }
        assertEquals(List.of("yellow swearing", "red 3 orange warns"), rows("SELECT type, reason FROM warns ORDER BY id"));

        // With the ban-after-3 option off, the third red warn does not ban.
        DiscordBansN.config.set("rwarn-ban-after-3", false);
        s.run("as Admin warn red Steve a");
        s.run("as Admin warn red Steve b");
        assertEquals(3, rows("SELECT id FROM warns WHERE type = 'red'").size());
        assertEquals(List.of(), rows("SELECT player FROM bans"));

        // Turned back on, the next red warn bans the player. The ban is given by CONSOLE and all
        // of Steve's warns are deleted.
        DiscordBansN.config.set("rwarn-ban-after-3", true);
        s.run("as Admin warn red Steve c");
        assertEquals(List.of("Steve Admin 3 red warns"), rows("SELECT player, admin, reason FROM bans"));
        assertEquals(List.of(), rows("SELECT id FROM warns"));
        s.log("Steve was kicked: You were banned by Admin: 3 red warns");
        s.discord("[embed author: Steve was banned; Reason: 3 red warns; Admin: CONSOLE");
        assertSent(s.run("as Admin warn purple Steve x"), "[Admin] The warn type must be yellow, orange or red.");

        // Without the Discord channel, orange warns still make a red one and red warns a ban.
        DiscordBansN.config.set("discord-channel-id", "123");
        // Alex goes through the same chain: three orange warns make one red, and two more reds
        // make three, which bans him and deletes his warns.
        for (int i = 0; i < 3; i++) {
            s.run("as Admin warn orange Alex 1d spam");
        }
        s.run("as Admin warn red Alex a");
        s.run("as Admin warn red Alex b");
        assertEquals(List.of("Alex"), rows("SELECT player FROM bans WHERE player = 'Alex'"));
        assertEquals(List.of(), rows("SELECT id FROM warns"));
    }

    @Test
    void unwarnRemovesOnlyThatPlayersWarn() throws Exception {
        s.run("warn red Steve spam");
        s.run("warn red Alex spam");
        // Warn ids are shared across players, so Alex's only warn is #2 and #1 belongs to Steve.
        assertSent(s.run("as Admin unwarn Alex 1"), "[Admin] §cAlex has no warn #1.");
        // A warn id that is not a number is refused before any lookup.
        assertSent(s.run("as Admin unwarn Steve one"), "[Admin] §cThe warn id must be a number.");
        assertSent(s.run("as Admin unwarn Steve 1"), "[Admin] §aWarn #1 of Steve was removed.");
        s.discord("[embed author: Warn #1 of Steve was removed; Admin: Admin");
        // Only Steve's warn #1 is gone. Alex's #2 keeps its id.
        assertEquals(List.of("2 Alex"), rows("SELECT id, player FROM warns"));
    }

    @Test
    void warnsListsOwnAndOthersWithPermission() throws Exception {
        s.run("join Steve");
        s.run("warn yellow Steve 1d swearing");
        s.run("warn red Alex spam");
        List<String> own = s.run("as Steve warns");
        assertSent(own, "[Steve] Your warns:");
        // The remaining time is shown rounded down, so a warn that just started for 1d already
        // reads 23h 59m. Red warns have no time and list "0".
        assertSent(own, "[Steve] #1 §eYellow swearing (by CONSOLE, 1d) removed in 0d 23h 59m");
        // Without permission, naming another player only gets the usage message.
        assertSent(s.run("as Steve warns Alex"), "[Steve] Usage: /warns [player]");
        List<String> other = s.run("as Admin warns Alex");
        assertSent(other, "[Admin] Warns of Alex:");
        assertSent(other, "[Admin] #2 §cRed spam (by CONSOLE, 0) ");
        assertSent(s.run("as Admin warns Bob"), "[Admin] Bob has no warns.");
    }

    @Test
    void banlistShowsEachTable() {
        assertSent(s.run("banlist all"), "[console] §cNo banned players.");
        s.run("ban Alex griefing");
        s.run("tempban Bob 1h spam");
        assertSent(s.run("banlist bans"), "[console] §eBanned: §fAlex");
        assertSent(s.run("banlist tempbans"), "[console] §eTemp banned: §fBob");
        List<String> all = s.run("banlist all");
        assertSent(all, "[console] §eAll banned: §f");
        // The order of names in the combined list is not checked, only that both names appear.
        assertTrue(all.toString().contains("Alex") && all.toString().contains("Bob"), all::toString);
    }

    @Test
    void discordbansReloadsForOpsAndShowsVersion() throws Exception {
        s.run("join Steve");
        Path config = s.data.toPath().resolve("config.yml");
        // The usage text is changed on disk only, so the running plugin keeps the old text until a
        // reload.
        Files.writeString(config, Files.readString(config).replace("Usage: /ban <player> <reason>", "Try /ban"));
        // A non-op asking for reload is shown the version line instead.
        assertSent(s.run("as Steve discordbans reload"), "[Steve] §aDiscordBans v.2.36");
        assertSent(s.run("as Admin ban"), "Usage: /ban <player> <reason>");
        assertSent(s.run("as Admin discordbans reload"), "[Admin] §aConfig was reloaded");
        // After the reload the edited usage text is used.
        assertSent(s.run("as Admin ban"), "[Admin] §cTry /ban");
        assertSent(s.run("discordbans version"), "[console] §aDiscordBans v.2.36");
    }

    @Test
    void tooFewArgumentsShowUsage() {
        // Each line is one argument short. "warn yellow Steve 1d" still lacks a reason, so it
        // shows the same usage as "warn yellow Steve".
        Map<String, String> usage = Map.of("ban Steve", "/ban <player> <reason>", "tempban Steve 1h", "/tempban <player> <time> <reason>",
                "unban", "/unban <player> [reason]", "mute Steve 1h", "/mute <player> <time> <reason>", "unmute", "/unmute <player>",
                "warn yellow Steve", "/warn <yellow|orange>", "warn yellow Steve 1d", "/warn <yellow|orange>", "unwarn Steve", "/unwarn <player> <id>",
                "banlist", "/banlist <bans|tempbans|all>");
        usage.forEach((line, text) -> assertSent(s.run(line), "Usage: " + text));
    }

    @Test
    void tabCompletionAnswersTheArgumentBeingTyped() {
        s.run("join Steve");
        s.run("join Sam");
        s.run("ban Alex griefing");
        s.run("tempban Bob 1h spam");
        s.run("warn red Steve spam");
        s.run("warn red Steve spam");
        // Each answer is the matches joined with ", ". Reasons and durations complete to nothing.
        // pardon completes like unban. unwarn lists the player's stored warn ids.
        Map<String, String> answers = Map.ofEntries(Map.entry("ban St", "Steve"), Map.entry("mute S", "Steve, Sam"),
                Map.entry("warn ", "yellow, orange, red"), Map.entry("warn o", "orange"), Map.entry("warn red Ad", "Admin"),
                Map.entry("ban Steve ", ""), Map.entry("unban ", "Alex, Bob"), Map.entry("pardon B", "Bob"),
                Map.entry("unwarn ", "Steve"), Map.entry("unwarn Steve ", "1, 2"), Map.entry("banlist t", "tempbans"),
                Map.entry("discordbans ", "reload, version"), Map.entry("tempban Steve 1", ""));
        answers.forEach((line, answer) -> assertEquals(List.of("[tab] " + answer), s.run("tab Admin " + line), line));
    }
}
