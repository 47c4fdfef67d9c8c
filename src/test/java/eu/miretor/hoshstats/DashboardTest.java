package eu.miretor.hoshstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.miretor.hoshstats.storage.PlayerStatsRepository;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInDashboard;

/** The plug-in with the dashboard API stand-in, and a heartbeat each second. */
class DashboardTest {
    /**
     * A fresh folder per test, used as the plugins folder, so each test starts with no stats.db.
     */
    @TempDir
    Path folder;
    ByteArrayOutputStream calls = new ByteArrayOutputStream();
    StandInDashboard dashboard;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        dashboard = new StandInDashboard(0, "test-key", new PrintStream(calls, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        server.close();
        dashboard.stop();
    }

    TestServer startServer(String key, int port) throws Exception {
        return new TestServer(folder, "localhost:8765", "localhost:" + port, "change-this-key", key, "heartbeat-seconds: 10", "heartbeat-seconds: 1");
    }

    void startOnline() throws Exception {
        server = startServer("test-key", dashboard.port());
        // Returns only after a heartbeat has succeeded, so the tests below start with the API
        // online.
        await(() -> server.plugin().isApiOnline());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    long count(String call) {
        return calls.toString(StandardCharsets.UTF_8).lines().filter(line -> line.startsWith(call)).count();
    }

    String statsUrl(String name) {
        // Takes the first run of non-space characters after "(click: " in what /stats printed.
        Matcher link = Pattern.compile("\\(click: (\\S+)\\)").matcher(server.run("cmd console /stats " + name));
        assertTrue(link.find());
        return link.group(1);
    }

    static JsonObject page(String url) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void theHeartbeatBringsThePluginOnlineAndRegistersAgainWhenTheHostnameChanges() throws Exception {
        startOnline();
        // The first heartbeat registered with the empty hostname, since registeredHostname was
        // null; this join's hostname play.example.net differs from it, so the next run registers
        // again, which makes two.
        String printed = server.run("op Alice", "join Alice play.example.net");
        assertTrue(printed.contains("HoshLoader is not installed"));
        assertFalse(printed.contains("The dashboard API does not answer"));
        await(() -> count("POST /register -> 200") == 2);
        await(() -> count("POST /alive -> 200") >= 1);
    }

    @Test
    void aWrongKeyOrNoServerKeepsItOfflineAndLogsWhy() throws Exception {
        List<String> warnings = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("HoshStats").addHandler(handler);
        try {
            server = startServer("wrong-key", dashboard.port());
            // The warning is built from the client's last status and failure detail, here 403 and
            // "HTTP 403 wrong key".
            await(() -> warnings.contains("Dashboard API call failed: status 403, HTTP 403 wrong key"));
            assertFalse(server.plugin().isApiOnline());
            assertTrue(server.run("op Alice", "join Alice").contains("The dashboard API does not answer"));
            server.close();

            // Nothing answers on port 1, so the call fails before any HTTP status, which shows as
            // status -1 with a ConnectException detail.
            server = startServer("test-key", 1);
            await(() -> warnings.stream().anyMatch(w -> w.startsWith("Dashboard API call failed: status -1, ConnectException")));
            assertFalse(server.plugin().isApiOnline());
        } finally {
            // Removed in finally because the logger is shared by name and would otherwise keep
            // collecting messages after this test.
            Logger.getLogger("HoshStats").removeHandler(handler);
        }
    }

    @Test
    void statsLinksToAPageWithTheSessionsChatAndCustomValues() throws Exception {
        startOnline();
        // The quotes and backslash check that chat text passes through storage and JSON unchanged;
        // the quit closes the one session.
        server.run("join Alice", "chat Alice say \"hi\" \\o/", "quit Alice");
        String printed = server.run("cmd console /stats alice");
        // The lower-case "alice" still resolves to the stored name Alice.
        assertTrue(printed.startsWith("[console] Dashboard of Alice:\n[console] Click the link below"));
        JsonObject page = page(statsUrl("Alice"));
        assertEquals("Alice", page.get("name").getAsString());
        assertEquals(1, page.getAsJsonArray("sessions").size());
        assertTrue(page.getAsJsonArray("chatLines").get(0).getAsString().endsWith(" - say \"hi\" \\o/"));
        // The first static custom value's label in the shipped config.yml.
        assertEquals("Server", page.getAsJsonArray("customStatic").get(0).getAsJsonObject().get("label").getAsString());
        assertEquals("[console] No player named Bob has played here.\n", server.run("cmd console /stats Bob"));
    }

    @Test
    void liveUpdatesCarryThePlaytimeWhileOnlineAndOnceAfterLeaving() throws Exception {
        startOnline();
        // A session left open by a crash, before the session that follows.
        server.plugin().getRepository().onJoin(Bukkit.getOfflinePlayer("Alice"), 1);
        server.run("join Alice");
        String url = statsUrl("Alice");
        await(() -> {
            JsonObject live = livePart(url);
            return live != null && live.get("online").getAsBoolean() && live.get("totalPlayMs").getAsLong() > 0;
        });
        server.run("quit Alice");
        // Read after the quit has closed the session, so it holds the stored total.
        long stored = Long.parseLong(server.rows("SELECT total_playtime_ms FROM players").get(0));
        await(() -> {
            JsonObject live = livePart(url);
            // The one update sent after leaving must report offline and exactly the stored total,
            // so the stale open row was not counted as a running session.
            return !live.get("online").getAsBoolean() && live.get("totalPlayMs").getAsLong() == stored;
        });
        assertEquals(stored, page(statsUrl("Alice")).get("totalPlayMs").getAsLong());
        assertEquals("Season", livePart(url).getAsJsonArray("customLive").get(0).getAsJsonObject().get("label").getAsString());
    }

    static JsonObject livePart(String url) {
        try {
            return page(url).getAsJsonObject("live");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void whatOtherPluginsStoreReachesThePage() throws Exception {
        startOnline();
        server.run("join Alice");
        // The UUID the test expects for Alice: the name-based UUID of "OfflinePlayer:Alice".
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        PlayerStatsRepository repository = server.plugin().getRepository();
        repository.saveSkinCapeSnapshot(alice, "steve", "", 1);
        repository.saveSkinCapeSnapshot(alice, "steve", "", 2);
        // Of these three snapshots the page shows two, newest first: the one at time 2 repeats
        // skin and cape unchanged and is not listed, and lastCape comes from time 3.
        repository.saveSkinCapeSnapshot(alice, "steve", "vanilla", 3);
        repository.saveEconomySnapshot(alice, 12.5, 30, 4, 5);
        repository.upsertMinigameStats(alice, 3, 1, 10, 2);
        // The second upsert replaces the first instead of adding to it, so kills read 5, not 8.
        repository.upsertMinigameStats(alice, 5, 2, 20, 3);
        repository.saveBanRecord(alice, "grief", 6, null, true);
        // Bans are listed newest start first, and the null end of the "grief" ban appears as JSON
        // null.
        repository.saveBanRecord(alice, "spam", 7, 8L, false);

        JsonObject page = page(statsUrl("Alice"));
        assertEquals("vanilla", page.get("lastCape").getAsString());
        assertEquals("[{\"skin\":\"steve\",\"cape\":\"vanilla\",\"changedAt\":3},{\"skin\":\"steve\",\"cape\":\"\",\"changedAt\":1}]",
                page.get("skinHistory").toString());
        assertEquals("[{\"balance\":12.5,\"xp\":30,\"level\":4,\"capturedAt\":5}]", page.get("economyPoints").toString());
        assertEquals("{\"kills\":5,\"deaths\":2,\"xp\":20,\"level\":3}", page.get("minigame").toString());
        assertEquals("[{\"reason\":\"spam\",\"startsAt\":7,\"endsAt\":8,\"active\":false},{\"reason\":\"grief\",\"startsAt\":6,\"endsAt\":null,\"active\":true}]",
                page.get("banHistory").toString());
    }
}
