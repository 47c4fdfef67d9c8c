/*
 * Tests what the plug-in does locally, namely tables, sessions, playtime, chat, join warnings,
 * /stats checks and tab completion, with the dashboard address set to localhost:1, where the call
 * fails, so the plug-in stays offline. Each test gets a new server in its own temporary folder.
 * Assertions read the printed output through run and the contents of stats.db through rows.
 */
package eu.miretor.hoshstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's jobs with no dashboard API to reach. */
class PluginJobsTest {
    @TempDir
    Path folder;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        // Swaps the default API address for port 1.
        server = new TestServer(folder, "localhost:8765", "localhost:1");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void startCreatesTheDatabaseWithItsTables() throws Exception {
        // Sorted by name, with SQLite's own internal tables left out.
        assertEquals(List.of("ban_history", "chat_history", "economy_snapshots", "minigame_stats", "players", "sessions", "skin_history"),
                server.rows("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite%' ORDER BY name"));
    }

    @Test
    void joinAndQuitStoreASessionAndItsPlaytimeAndALaterJoinKeepsFirstSeen() throws Exception {
        server.run("join Alice");
        // The pause makes the session last at least 30 ms, so the duration is known to be positive
        // and must equal leave minus join.
        Thread.sleep(30);
        server.run("quit Alice");
        String session = server.rows("SELECT join_ts, leave_ts, duration_ms FROM sessions").get(0);
        String[] s = session.split("\\|");
        long duration = Long.parseLong(s[2]);
        assertTrue(duration >= 30);
        assertEquals(Long.parseLong(s[1]) - Long.parseLong(s[0]), duration);
        assertEquals(List.of("Alice|" + s[0] + "|" + s[1] + "|" + duration),
                server.rows("SELECT name, first_seen, last_seen, total_playtime_ms FROM players"));

        // The pause makes the second join's time differ from the first leave, so last_seen must
        // move while first_seen stays at the first join.
        Thread.sleep(5);
        server.run("join Alice");
        String player = server.rows("SELECT first_seen, last_seen FROM players").get(0);
        assertTrue(player.startsWith(s[0] + "|"));
        assertFalse(player.endsWith("|" + s[1]));
        assertEquals(2, server.rows("SELECT id FROM sessions").size());
    }

    @Test
    void chatIsStored() throws Exception {
        server.run("join Alice", "chat Alice hello there");
        assertEquals(List.of("hello there"), server.rows("SELECT message FROM chat_history"));
    }

    @Test
    void onlyOperatorsAreWarnedAtJoin() {
        // The first join and quit make Alice known before she is made an operator; Bob never is,
        // so only Alice gets both warnings.
        server.run("join Alice", "quit Alice", "op Alice");
        String printed = server.run("join Alice", "join Bob");
        assertTrue(printed.contains("[Alice] HoshLoader is not installed"));
        assertTrue(printed.contains("[Alice] The dashboard API does not answer"));
        assertFalse(printed.contains("[Bob]"));
    }

    @Test
    void statsChecksPermissionThenNameThenDashboard() {
        server.run("join Alice", "join Bob", "op Bob");
        assertEquals("[Alice] You may not use this command.\n", server.run("cmd Alice /stats Bob"));
        // With no argument the name shows as "?".
        assertEquals("[Bob] No player named ? has played here.\n", server.run("cmd Bob /stats"));
        // The console passes the permission check and Alice is known, so only the offline
        // dashboard stops it.
        assertEquals("[console] The dashboard is offline; try again later.\n", server.run("cmd console /stats Alice"));
    }

    @Test
    void tabCompletionOffersKnownNamesByPrefix() {
        server.run("join Alice", "join Albert", "join Bob", "quit Albert");
        // "AL" matches both names by prefix regardless of case, including Albert, who has left; a
        // second argument gets no suggestions.
        assertEquals("[Bob] tab: [Alice, Albert]\n", server.run("tab Bob /stats AL"));
        assertEquals("[Bob] tab: []\n", server.run("tab Bob /stats Alice x"));
    }

    @Test
    void aDatabaseThatCannotBeOpenedDisablesThePlugin(@TempDir Path other) throws Exception {
        // A directory where stats.db should be makes opening the database fail, so onEnable
        // disables the plug-in before /stats gets an executor.
        Files.createDirectories(other.resolve("HoshStats/stats.db"));
        try (TestServer broken = new TestServer(other)) {
            assertNull(broken.plugin());
            assertEquals("[console] Unknown command.\n", broken.run("cmd console /stats Alice"));
        }
    }
}
