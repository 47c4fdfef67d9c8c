package eu.miretor.hoshstats;

import eu.miretor.hoshstats.main.HoshStatsPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The stand-in server with the plug-in's built classes, in a folder of its own, keeping all it
 * prints. Config changes are pairs of texts to replace in the shipped config.yml.
 */
final class TestServer implements AutoCloseable {
    final Path dataFolder;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInServer server;

    TestServer(Path pluginsFolder, String... configChanges) throws Exception {
        dataFolder = Files.createDirectories(pluginsFolder.resolve("HoshStats"));
        String config = Files.readString(Path.of("target/classes/config.yml"));
        for (int i = 0; i < configChanges.length; i += 2) {
            config = config.replace(configChanges[i], configChanges[i + 1]);
        }
        Files.writeString(dataFolder.resolve("config.yml"), config);
        server = new StandInServer(pluginsFolder.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.load(new File("target/classes"));
    }

    HoshStatsPlugin plugin() {
        return (HoshStatsPlugin) server.getPlugin("HoshStats");
    }

    /** Runs the typed lines and returns what the server printed meanwhile. */
    String run(String... lines) {
        int from = printed.size();
        for (String line : lines) {
            server.handle(line);
        }
        return printed.toString(StandardCharsets.UTF_8).substring(from);
    }

    /** The rows of a query on stats.db, columns joined by '|'. */
    List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFolder.resolve("stats.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getString(i));
                }
                rows.add(String.join("|", columns));
            }
        }
        return rows;
    }

    @Override
    public void close() {
        server.stop();
    }
}
