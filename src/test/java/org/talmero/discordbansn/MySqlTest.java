/*
 * Runs bans, warns and mutes through the plugin with its database set to a MySQL server. A second
 * TestServer then starts on the same folder and database to check that the records outlive the
 * restart. The rows helper reads the tables through the plugin's own connection, so the assertions
 * see exactly what the plugin wrote.
 */
package org.talmero.discordbansn;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.talmero.discordbansn.ServerTest.assertSent;
import static org.talmero.discordbansn.TestServer.rows;

/**
 * The same jobs on MySQL: a MariaDB on localhost with database discordbans_test and user
 * discordbans / discordbans, as .ci/run makes them.
 */
class MySqlTest {
    /**
     * Key and YAML value pairs that TestServer lays over its config.yml defaults. The user and
     * password must match those of the JDBC connection the test opens first.
     */
    static final String[] MYSQL = {"database-type", "mysql", "database-host", "localhost", "database-port", "3306",
            "database", "discordbans_test", "database-username", "discordbans", "database-password", "discordbans"};

    @TempDir
    Path folder;

    @Test
    void bansWarnsAndMutesOnMySql() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/discordbans_test", "discordbans", "discordbans");
             Statement statement = connection.createStatement()) {
            // Dropping the tables first leaves every run with empty tables, so the ids asserted
            // below start at 1 whatever an earlier run left behind.
            statement.execute("DROP TABLE IF EXISTS bans, tempbans, warns, mutes");
        }
        try (TestServer s = new TestServer(folder, MYSQL)) {
            s.run("join Steve");
            s.run("as Admin ban Alex griefing");
            assertSent(s.run("as Admin warn yellow Steve 1d swearing"), "[Admin] §eSteve got yellow warn #1: swearing");
            assertSent(s.run("as Admin mute Steve 10m spam"), "[Steve] §aYou were muted by Admin for 10m: spam");
            s.discord("[embed author: Steve was muted");
            assertEquals(List.of("1 Alex Admin griefing"), rows("SELECT id, player, admin, reason FROM bans"));
            assertEquals(List.of("1 Steve yellow"), rows("SELECT id, player, type FROM warns"));
        }
        // Same database again: Alex's ban and Steve's first warn are still there, so the ban is
        // refused and the red warn gets number 2.
        try (TestServer s = new TestServer(folder, MYSQL)) {
            assertSent(s.run("as Admin ban Alex again"), "[Admin] §cAlex is already banned.");
            assertSent(s.run("as Admin warn red Steve spam"), "[Admin] §cSteve got red warn #2: spam");
            assertEquals(List.of("Steve spam"), rows("SELECT player, reason FROM mutes"));
        }
    }
}
