/*
 * Checks what the plugin's listener enforces on players: bans at login, chat and command limits
 * for muted players, and the warn list shown on join. It also checks that the periodic cleaner
 * removes or converts expired entries and announces them on Discord. Each test sets up state with
 * console commands and then reads the server output, Discord messages and table rows.
 */
package org.talmero.discordbansn;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.talmero.discordbansn.TestServer.rows;

/**
 * What the plugin's listener enforces on players, and the cleaner task.
 */
class ListenerTest extends ServerTest {
    @Test
    void bannedPlayersAreRefusedAtLogin() throws Exception {
        s.run("ban Alex griefing");
        s.run("tempban Bob 1h spam");
        s.run("tempban Carl 1s spam");
        assertSent(s.run("join Alex"), "Alex was refused: You are banned by CONSOLE: griefing");
        // The remaining time is rounded down, so a 1h ban reads 0d 0h 59m right after it is given.
        assertSent(s.run("join Bob"), "Bob was refused: You are banned by CONSOLE for 0d 0h 59m: spam");
        // After 1.1 seconds Carl's 1s tempban has expired, and login is allowed even before the
        // 20-second cleaner deletes the row.
        Thread.sleep(1100);
        assertSent(s.run("join Carl"), "Carl joined the game");
    }

    @Test
    void mutedPlayersCannotChatOrUseBlockedCommands() {
        s.run("join Steve");
        assertSent(s.run("chat Steve hello"), "<Steve> hello");
        s.run("mute Steve 10m spam");
        List<String> chat = s.run("chat Steve hello again");
        assertSent(chat, "[Steve] §cYou are muted by CONSOLE for 0d 0h 9m: spam");
        assertFalse(chat.toString().contains("<Steve>"), chat::toString);
        // msg is blocked while muted, but warns is still allowed.
        assertSent(s.run("as Steve msg Alex hi"), "[Steve] §cYou can't use this command while muted.");
        assertSent(s.run("as Steve warns"), "[Steve] Steve has no warns.");
    }

    @Test
    void warnsAreListedOnJoin() {
        s.run("warn red Steve spam");
        List<String> join = s.run("join Steve");
        assertSent(join, "[Steve] Your warns:");
        assertSent(join, "[Steve] #1 §cRed spam (by CONSOLE, 0) ");
    }

    @Test
    void cleanerRemovesAndAnnouncesExpiredEntries() throws Exception {
        s.run("warn yellow Dan 1s spam");
        s.run("warn yellow Erin 1s spam");
        s.run("tempban Bob 1s spam");
        s.run("mute Steve 1s spam");
        s.run("warn orange Alex 1s spam");
        s.run("tempban Carl 1h spam");
        // The cleaner runs every 20 seconds. Each expired yellow warn becomes a new yellow warn and
        // a red warn, for both players in the same run.
        s.discord("[embed author: Dan got red warn #5; Reason: Yellow warn expired");
        // Ids 1 to 3 go to Dan, Erin and Alex. Dan's expired warn then gives #4 and #5, and Erin's
        // gives #6 and #7. The shorter wait relies on both being handled in the same run.
        s.discord("[embed author: Erin got red warn #7; Reason: Yellow warn expired", 5);
        s.discord("[embed author: Bob was unbanned; Reason: The ban has expired; Admin: CONSOLE");
        s.discord("[embed author: Steve was unmuted; Admin: CONSOLE");
        s.discord("[embed author: Warn #3 of Alex was removed; Admin: CONSOLE");
        // Carl's 1h tempban has not expired, so it is the only row left.
        assertEquals(List.of("Carl"), rows("SELECT player FROM tempbans"));
        assertEquals(List.of(), rows("SELECT id FROM mutes UNION SELECT id FROM warns WHERE type = 'orange'"));
        assertEquals(List.of("Dan yellow", "Dan red", "Erin yellow", "Erin red"), rows("SELECT player, type FROM warns ORDER BY id"));
    }
}
