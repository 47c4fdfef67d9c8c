/*
 * Points at the plugin's SQLite file stats.db in the plugin data folder and hands out new JDBC
 * connections to it. initialize must run before the repository's methods so the tables they query
 * exist; it creates each table only when missing, so calling it again keeps existing rows. Each
 * connect call opens a fresh connection that the caller must close.
 */
package eu.miretor.hoshstats.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

public class StatsDatabase {
    private final JavaPlugin plugin;
    private final String jdbcUrl;

    public StatsDatabase(JavaPlugin plugin) {
        this.plugin = plugin;
        File dbFile = new File(plugin.getDataFolder(), "stats.db");
        // Absolute path so the URL does not depend on the server's working directory.
        this.jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
    }

    public void initialize() throws SQLException {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            // players and minigame_stats key on uuid so their ON CONFLICT(uuid) upserts replace
            // one row per player; the other tables use autoincrement ids, which the repository
            // orders by to find the newest rows.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS players(
                        uuid TEXT PRIMARY KEY,
                        name TEXT NOT NULL,
                        last_skin TEXT,
                        last_cape TEXT,
                        first_seen INTEGER NOT NULL,
                        last_seen INTEGER NOT NULL,
                        total_playtime_ms INTEGER NOT NULL DEFAULT 0
                    )
                    """);
            // leave_ts has no NOT NULL and no default so an open session stays NULL until closed;
            // duration_ms and afk_ms default to 0 when an insert leaves them out.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS sessions(
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid TEXT NOT NULL,
                        join_ts INTEGER NOT NULL,
                        leave_ts INTEGER,
                        duration_ms INTEGER DEFAULT 0,
                        afk_ms INTEGER DEFAULT 0
                    )
                    """);
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS chat_history(
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid TEXT NOT NULL,
                        message TEXT NOT NULL,
                        sent_at INTEGER NOT NULL
                    )
                    """);
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS minigame_stats(
                        uuid TEXT PRIMARY KEY,
                        kills INTEGER NOT NULL DEFAULT 0,
                        deaths INTEGER NOT NULL DEFAULT 0,
                        xp INTEGER NOT NULL DEFAULT 0,
                        level INTEGER NOT NULL DEFAULT 0
                    )
                    """);
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS economy_snapshots(
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid TEXT NOT NULL,
                        balance REAL NOT NULL DEFAULT 0,
                        xp INTEGER NOT NULL DEFAULT 0,
                        level INTEGER NOT NULL DEFAULT 0,
                        captured_at INTEGER NOT NULL
                    )
                    """);
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS skin_history(
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid TEXT NOT NULL,
                        skin TEXT,
                        cape TEXT,
                        changed_at INTEGER NOT NULL
                    )
                    """);
            // ends_at may be NULL for a ban without an end, and active holds 1 or 0.
            st.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS ban_history(
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        uuid TEXT NOT NULL,
                        reason TEXT,
                        starts_at INTEGER NOT NULL,
                        ends_at INTEGER,
                        active INTEGER NOT NULL
                    )
                    """);
        }
    }

    /**
     * Opens a new connection on every call; the caller owns it and closes it, as the repository
     * does with try-with-resources.
     */
    public Connection connect() throws SQLException {
        return DriverManager.getConnection(jdbcUrl);
    }
}
