/*
 * Owns the plugin's HikariCP connection pool and table schema, backed either by an SQLite file in
 * the plugin folder or by a MySQL server, chosen by the dbType string. The constructor only stores
 * settings. The pool is built by connect, which getConnection also calls whenever no open pool
 * exists, so callers may skip connect. initialize creates the bans, tempbans, warns and mutes
 * tables if they are absent. disconnect closes the pool, after which the next getConnection builds
 * a new one.
 */
package org.talmero.discordbansn.Managers;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public class databaseManager {

    /**
     * Null until the first connect. disconnect leaves it closed rather than null, so connect and
     * getConnection test for both states.
     */
    private HikariDataSource dataSource;

    private final String dbType;
    private final String mysqlHost;
    private final int mysqlPort;
    private final String mysqlDatabase;
    private final String mysqlUsername;
    private final String mysqlPassword;
    private final Logger logger;
    /**
     * Built once from the folder path; a folder of "/srv/plugin" gives
     * "jdbc:sqlite:/srv/plugin/database.db".
     */
    private final String sqliteUrl;

    public databaseManager(String dbType, String mysqlHost, int mysqlPort, String mysqlDatabase, String mysqlUsername, String mysqlPassword, Logger logger, String pluginFolderPath) {
        this.dbType = dbType;
        this.mysqlHost = mysqlHost;
        this.mysqlPort = mysqlPort;
        this.mysqlDatabase = mysqlDatabase;
        this.mysqlUsername = mysqlUsername;
        this.mysqlPassword = mysqlPassword;
        this.logger = logger;
        this.sqliteUrl = "jdbc:sqlite:" + pluginFolderPath + "/database.db";
    }

    /**
     * Returns early while an open pool exists, so repeated calls build only one pool.
     */
    public void connect() {
        if (dataSource != null && !dataSource.isClosed()) {
            return;
        }
        HikariConfig config = new HikariConfig();

        // equalsIgnoreCase means that "SQLite" or "MYSQL" in the settings are accepted as well.
        if (dbType.equalsIgnoreCase("sqlite")) {
            config.setJdbcUrl(sqliteUrl);
            config.setDriverClassName("org.sqlite.JDBC");
            // The warn handlers open a second connection while their first is still reading, so
            // SQLite needs more than one, and WAL lets one connection write while another reads.
            config.setMaximumPoolSize(10);
            config.addDataSourceProperty("journal_mode", "WAL");
        } else if (dbType.equalsIgnoreCase("mysql")) {
            String mysqlUrl = "jdbc:mysql://" + mysqlHost + ":" + mysqlPort + "/" + mysqlDatabase;
            config.setJdbcUrl(mysqlUrl);
            config.setUsername(mysqlUsername);
            config.setPassword(mysqlPassword);
            config.setDriverClassName("com.mysql.cj.jdbc.Driver");
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            // HikariCP times are in milliseconds. Idle connections beyond the two kept are closed
            // after 5 minutes, each connection is replaced after 30 minutes, and a borrower waits
            // up to 10 seconds before getConnection fails.
            config.setIdleTimeout(300000);
            config.setMaxLifetime(1800000);
            config.setConnectionTimeout(10000);
            // MySQL Connector/J properties: cache up to 250 prepared statements of at most 2048
            // characters each, prepare them on the server, and send text as UTF-8.
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            config.addDataSourceProperty("useServerPrepStmts", "true");
            config.addDataSourceProperty("useUnicode", "true");
            config.addDataSourceProperty("characterEncoding", "utf8");
        } else {
            // This also surfaces from getConnection and initialize, because both reach connect and
            // neither catches IllegalArgumentException.
            throw new IllegalArgumentException("Unsupported database type: " + dbType);
        }

        dataSource = new HikariDataSource(config);
        logger.info("Database successfully initialized!");
    }

    /**
     * Does nothing when no pool exists or the pool is already closed.
     */
    public void disconnect() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            logger.info("Database connection closed.");
        }
    }

    /**
     * Each call borrows a pooled connection, which the caller must close to give it back; every
     * caller shown does this through try-with-resources.
     */
    public Connection getConnection() throws SQLException {
        if (dataSource == null || dataSource.isClosed()) {
            connect();
        }
        return dataSource.getConnection();
    }

    /**
     * Every statement uses CREATE TABLE IF NOT EXISTS, so calling this on each start leaves
     * existing tables and their rows untouched. It also means a column added here never reaches a
     * table that already exists.
     */
    public void initialize() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            if (dbType.equalsIgnoreCase("mysql")) {
                String createTableSQL = "CREATE TABLE IF NOT EXISTS bans (" +
                        "id INTEGER PRIMARY KEY AUTO_INCREMENT, " +
                        "player VARCHAR(255) NOT NULL, " +
                        "admin VARCHAR(255) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL)";
                String createTempBanSQL = "CREATE TABLE IF NOT EXISTS tempbans (" +
                        "id INTEGER PRIMARY KEY AUTO_INCREMENT, " +
                        "player VARCHAR(255) NOT NULL, " +
                        "admin VARCHAR(255) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL, " +
                        "unban_time BIGINT NOT NULL DEFAULT 0)";
                String createWarnsSQL = "CREATE TABLE IF NOT EXISTS warns (" +
                        "id INTEGER PRIMARY KEY AUTO_INCREMENT, " +
                        "player VARCHAR(255) NOT NULL, " +
                        "admin VARCHAR(255) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL, " +
                        "timenoformat VARCHAR(255) NOT NULL, " +
                        "type VARCHAR(255) NOT NULL, " +
                        "unwarn_time BIGINT NOT NULL DEFAULT 0)";
                String createMutesSQL = "CREATE TABLE IF NOT EXISTS mutes (" +
                        "id INTEGER PRIMARY KEY AUTO_INCREMENT, " +
                        "player VARCHAR(255) NOT NULL, " +
                        "admin VARCHAR(255) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL, " +
                        "unmute_time BIGINT NOT NULL)";

                statement.execute(createTableSQL);
                statement.execute(createTempBanSQL);
                statement.execute(createWarnsSQL);
                statement.execute(createMutesSQL);
            } else if (dbType.equalsIgnoreCase("sqlite")) {
                // Unlike their MySQL forms, the SQLite bans and tempbans tables have no id column,
                // which is why expired temp bans are deleted by player name.
                String createTableSQL = "CREATE TABLE IF NOT EXISTS bans (" +
                        "player VARCHAR(255) NOT NULL, " +
                        "admin VARCHAR(255) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL)";
                String createTempBanSQL = "CREATE TABLE IF NOT EXISTS tempbans (" +
                        "player VARCHAR(255) NOT NULL, " +
                        "admin VARCHAR(255) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL, " +
                        "unban_time BIGINT NOT NULL DEFAULT 0)";
                String createWarnsSQL = "CREATE TABLE IF NOT EXISTS warns (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "player VARCHAR(255) NOT NULL, " +
                        "admin VARCHAR(255) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL, " +
                        "timenoformat VARCHAR(255) NOT NULL, " +
                        "type VARCHAR(255) NOT NULL, " +
                        "unwarn_time BIGINT NOT NULL DEFAULT 0)";
                // unmute_time has no default in either schema, so every mute insert must supply
                // it.
                String createMutesSQL = "CREATE TABLE IF NOT EXISTS mutes (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "player VARCHAR(255) NOT NULL, " +
                        "admin VARCHAR(255) NOT NULL, " +
                        "reason VARCHAR(255) NOT NULL, " +
                        "unmute_time BIGINT NOT NULL)";

                statement.execute(createTableSQL);
                statement.execute(createTempBanSQL);
                statement.execute(createWarnsSQL);
                statement.execute(createMutesSQL);
            }

            logger.info("Database tables initialized!");
        } catch (SQLException e) {
            // The failure is only logged, so start-up continues with whatever tables were created
            // before the error.
            logger.severe("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
