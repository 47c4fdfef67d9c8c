/*
 * Records player activity in the SQLite tables created by StatsDatabase and reads it back as one
 * dashboard snapshot. Each method opens its own connection through StatsDatabase.connect and
 * closes it before returning, so no connection is shared between calls. Join and quit calls
 * bracket a session: onJoin upserts the player row and opens a sessions row with no leave time,
 * and onQuit closes the newest open row and adds its length to the running playtime total. Every
 * method catches SQLException and returns quietly, keeping whatever earlier statements already
 * wrote and, for reads, the defaults or values gathered so far.
 */
package eu.miretor.hoshstats.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public class PlayerStatsRepository {
    private final StatsDatabase db;

    public PlayerStatsRepository(StatsDatabase db) {
        this.db = db;
    }

    public void onJoin(OfflinePlayer player, long now) {
        UUID uuid = player.getUniqueId();
        // Falls back to the UUID text when the server has no name for the player, because
        // players.name is NOT NULL.
        String name = player.getName() == null ? uuid.toString() : player.getName();
        try (Connection c = db.connect()) {
            // On a first join both first_seen and last_seen are set to now; on a rejoin the
            // conflict branch updates only name and last_seen, so first_seen and total_playtime_ms
            // keep their stored values.
            try (PreparedStatement upsert = c.prepareStatement(
                    "INSERT INTO players(uuid, name, first_seen, last_seen)\n" +
                    "VALUES(?,?,?,?)\n" +
                    "ON CONFLICT(uuid) DO UPDATE SET name=excluded.name, last_seen=excluded.last_seen\n")) {
                upsert.setString(1, uuid.toString());
                upsert.setString(2, name);
                upsert.setLong(3, now);
                upsert.setLong(4, now);
                upsert.executeUpdate();
            }
            // Each join opens a new sessions row whose leave_ts stays NULL until onQuit closes it;
            // two joins without a quit leave two open rows.
            try (PreparedStatement insertSession = c.prepareStatement(
                    "INSERT INTO sessions(uuid, join_ts) VALUES(?,?)")) {
                insertSession.setString(1, uuid.toString());
                insertSession.setLong(2, now);
                insertSession.executeUpdate();
            }
        } catch (SQLException ignored) {
        }
    }

    public void onQuit(OfflinePlayer player, long now) {
        UUID uuid = player.getUniqueId();
        try (Connection c = db.connect()) {
            // Defaults to now so that, when no open session is found, the playtime added below is
            // zero while last_seen is still updated.
            long joinTs = now;
            // Picks the newest still-open session for this player by highest id; older open rows
            // are left as they are.
            try (PreparedStatement q = c.prepareStatement(
                    "SELECT id, join_ts FROM sessions\n" +
                    "WHERE uuid=? AND leave_ts IS NULL\n" +
                    "ORDER BY id DESC LIMIT 1\n")) {
                q.setString(1, uuid.toString());
                try (ResultSet rs = q.executeQuery()) {
                    if (rs.next()) {
                        int id = rs.getInt("id");
                        joinTs = rs.getLong("join_ts");
                        try (PreparedStatement close = c.prepareStatement(
                                "UPDATE sessions SET leave_ts=?, duration_ms=? WHERE id=?\n")) {
                            close.setLong(1, now);
                            // Clamped at zero so a join time later than now, e.g. join 5000 and
                            // quit 4000, stores 0 rather than -1000.
                            close.setLong(2, Math.max(0, now - joinTs));
                            close.setInt(3, id);
                            close.executeUpdate();
                        }
                    }
                }
            }
            // Same length as stored on the session row; e.g. a join at 1000 and a quit at 61000
            // add 60000 ms to the total.
            long add = Math.max(0, now - joinTs);
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE players SET last_seen=?, total_playtime_ms=total_playtime_ms + ? WHERE uuid=?\n")) {
                p.setLong(1, now);
                p.setLong(2, add);
                p.setString(3, uuid.toString());
                p.executeUpdate();
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Appends one chat_history row per call; nothing is trimmed here, and the dashboard reads back
     * only the newest 80.
     */
    public void saveChat(UUID uuid, String message, long now) {
        try (Connection c = db.connect();
             PreparedStatement p = c.prepareStatement("INSERT INTO chat_history(uuid, message, sent_at) VALUES(?,?,?)")) {
            p.setString(1, uuid.toString());
            p.setString(2, message);
            p.setLong(3, now);
            p.executeUpdate();
        } catch (SQLException ignored) {
        }
    }

    public void saveSkinCapeSnapshot(UUID uuid, String skin, String cape, long now) {
        try (Connection c = db.connect()) {
            // Start empty so a missing player row compares the same way as NULL columns.
            String prevSkin = "";
            String prevCape = "";
            try (PreparedStatement q = c.prepareStatement("SELECT last_skin, last_cape FROM players WHERE uuid=?")) {
                q.setString(1, uuid.toString());
                try (ResultSet rs = q.executeQuery()) {
                    if (rs.next()) {
                        prevSkin = emptyIfNull(rs.getString("last_skin"));
                        prevCape = emptyIfNull(rs.getString("last_cape"));
                    }
                }
            }

            // The new values are written before the comparison because prevSkin and prevCape
            // already hold the old ones; if no player row exists this update touches nothing, yet
            // a history row can still be added.
            try (PreparedStatement p = c.prepareStatement("UPDATE players SET last_skin=?, last_cape=? WHERE uuid=?")) {
                p.setString(1, skin);
                p.setString(2, cape);
                p.setString(3, uuid.toString());
                p.executeUpdate();
            }

            // A history row is added only when skin or cape differs from what was stored, e.g. the
            // same skin with a new cape counts as a change; passing null for either always counts
            // as a change, since a String never equals null.
            boolean changed = !prevSkin.equals(skin) || !prevCape.equals(cape);
            if (changed) {
                try (PreparedStatement p = c.prepareStatement(
                        "INSERT INTO skin_history(uuid, skin, cape, changed_at) VALUES(?,?,?,?)")) {
                    p.setString(1, uuid.toString());
                    p.setString(2, skin);
                    p.setString(3, cape);
                    p.setLong(4, now);
                    p.executeUpdate();
                }
            }
        } catch (SQLException ignored) {
        }
    }

    /**
     * Returns the stored total plus the time elapsed in the newest open session, so a player still
     * online sees playtime grow before onQuit runs; on a read failure it returns whatever was
     * loaded before the failure, at worst 0.
     */
    public long loadLiveTotalPlayMs(UUID uuid, long now) {
        long total = 0;
        long openJoin = 0;
        try (Connection c = db.connect()) {
            try (PreparedStatement p = c.prepareStatement("SELECT total_playtime_ms FROM players WHERE uuid=?")) {
                p.setString(1, uuid.toString());
                try (ResultSet rs = p.executeQuery()) {
                    if (rs.next()) total = rs.getLong("total_playtime_ms");
                }
            }
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT join_ts FROM sessions\n" +
                    "WHERE uuid=? AND leave_ts IS NULL\n" +
                    "ORDER BY id DESC LIMIT 1\n")) {
                p.setString(1, uuid.toString());
                try (ResultSet rs = p.executeQuery()) {
                    if (rs.next()) openJoin = rs.getLong("join_ts");
                }
            }
        } catch (SQLException ignored) {
        }
        // A join_ts of 0 is treated as no open session; e.g. a stored total of 60000, an open join
        // at 100000 and now at 130000 give 90000.
        if (openJoin > 0) {
            total += Math.max(0, now - openJoin);
        }
        return total;
    }

    /**
     * Appends one snapshot row per call; the dashboard reads back the newest 64.
     */
    public void saveEconomySnapshot(UUID uuid, double balance, int xp, int level, long now) {
        try (Connection c = db.connect();
             PreparedStatement p = c.prepareStatement(
                     "INSERT INTO economy_snapshots(uuid, balance, xp, level, captured_at) VALUES(?,?,?,?,?)")) {
            p.setString(1, uuid.toString());
            p.setDouble(2, balance);
            p.setInt(3, xp);
            p.setInt(4, level);
            p.setLong(5, now);
            p.executeUpdate();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Overwrites all four counters with the given absolute values rather than adding to them,
     * creating the row on the first call.
     */
    public void upsertMinigameStats(UUID uuid, int kills, int deaths, int xp, int level) {
        try (Connection c = db.connect();
             PreparedStatement p = c.prepareStatement(
                     "INSERT INTO minigame_stats(uuid, kills, deaths, xp, level)\n" +
                     "VALUES(?,?,?,?,?)\n" +
                     "ON CONFLICT(uuid) DO UPDATE SET kills=excluded.kills, deaths=excluded.deaths, xp=excluded.xp, level=excluded.level\n")) {
            p.setString(1, uuid.toString());
            p.setInt(2, kills);
            p.setInt(3, deaths);
            p.setInt(4, xp);
            p.setInt(5, level);
            p.executeUpdate();
        } catch (SQLException ignored) {
        }
    }

    /**
     * A null endsAt is stored as SQL NULL, which loadPlayerDashboard reads back as a null endsAt;
     * active is stored as 1 or 0.
     */
    public void saveBanRecord(UUID uuid, String reason, long startsAt, Long endsAt, boolean active) {
        try (Connection c = db.connect();
             PreparedStatement p = c.prepareStatement(
                     "INSERT INTO ban_history(uuid, reason, starts_at, ends_at, active) VALUES(?,?,?,?,?)")) {
            p.setString(1, uuid.toString());
            p.setString(2, reason);
            p.setLong(3, startsAt);
            if (endsAt == null) {
                p.setNull(4, java.sql.Types.BIGINT);
            } else {
                p.setLong(4, endsAt);
            }
            p.setInt(5, active ? 1 : 0);
            p.executeUpdate();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Gathers every section for one player from separate queries on a single connection; each list
     * holds the newest rows first, capped per section, and a missing player row leaves the UUID
     * text as name and zeros for the times.
     */
    public PlayerDashboardData loadPlayerDashboard(UUID uuid) {
        long now = System.currentTimeMillis();
        String name = uuid.toString();
        long firstSeen = 0;
        long lastSeen = 0;
        long playMs = 0;
        String skin = "";
        String cape = "";
        List<String> chat = new ArrayList<>();
        List<SessionPoint> sessions = new ArrayList<>();
        List<EconomyPoint> economy = new ArrayList<>();
        List<SkinCapePoint> skinHistory = new ArrayList<>();
        List<BanPoint> bans = new ArrayList<>();
        MinigameStats mini = new MinigameStats(0, 0, 0, 0);

        try (Connection c = db.connect()) {
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT name, first_seen, last_seen, total_playtime_ms, last_skin, last_cape FROM players WHERE uuid=?")) {
                p.setString(1, uuid.toString());
                try (ResultSet rs = p.executeQuery()) {
                    if (rs.next()) {
                        name = rs.getString("name");
                        firstSeen = rs.getLong("first_seen");
                        lastSeen = rs.getLong("last_seen");
                        playMs = rs.getLong("total_playtime_ms");
                        skin = emptyIfNull(rs.getString("last_skin"));
                        cape = emptyIfNull(rs.getString("last_cape"));
                    }
                }
            }
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT message, sent_at FROM chat_history WHERE uuid=?\n" +
                    "ORDER BY id DESC LIMIT 80\n")) {
                p.setString(1, uuid.toString());
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        // Each line is the ISO-8601 instant of sent_at, e.g. 1970-01-01T00:00:01Z
                        // for 1000, followed by " - " and the message.
                        chat.add(Instant.ofEpochMilli(rs.getLong("sent_at")) + " - " + rs.getString("message"));
                    }
                }
            }
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT join_ts, leave_ts, duration_ms, afk_ms FROM sessions\n" +
                    "WHERE uuid=? ORDER BY id DESC LIMIT 48\n")) {
                p.setString(1, uuid.toString());
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        long joinTs = rs.getLong("join_ts");
                        // getLong returns 0 for a NULL leave_ts, which is how open sessions are
                        // recognised here and below.
                        long leaveTs = rs.getLong("leave_ts");
                        long durationMs = rs.getLong("duration_ms");
                        if (leaveTs <= 0) {
                            // An open row still holds its default duration of 0, so its live
                            // length is now minus join; e.g. joined at 10000 with now at 70000
                            // gives 60000.
                            durationMs = Math.max(durationMs, now - joinTs);
                        }
                        sessions.add(new SessionPoint(joinTs, leaveTs, durationMs, rs.getLong("afk_ms")));
                    }
                }
            }
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT balance, xp, level, captured_at FROM economy_snapshots\n" +
                    "WHERE uuid=? ORDER BY id DESC LIMIT 64\n")) {
                p.setString(1, uuid.toString());
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        economy.add(new EconomyPoint(rs.getDouble("balance"), rs.getInt("xp"), rs.getInt("level"), rs.getLong("captured_at")));
                    }
                }
            }
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT skin, cape, changed_at FROM skin_history\n" +
                    "WHERE uuid=? ORDER BY id DESC LIMIT 32\n")) {
                p.setString(1, uuid.toString());
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        skinHistory.add(new SkinCapePoint(emptyIfNull(rs.getString("skin")), emptyIfNull(rs.getString("cape")), rs.getLong("changed_at")));
                    }
                }
            }
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT reason, starts_at, ends_at, active FROM ban_history\n" +
                    "WHERE uuid=? ORDER BY id DESC LIMIT 24\n")) {
                p.setString(1, uuid.toString());
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        // getObject is checked first because getLong would turn a NULL ends_at
                        // into 0, losing the difference between no end and an end at 0.
                        Long endsAt = rs.getObject("ends_at") == null ? null : rs.getLong("ends_at");
                        bans.add(new BanPoint(emptyIfNull(rs.getString("reason")), rs.getLong("starts_at"), endsAt, rs.getInt("active") == 1));
                    }
                }
            }
            try (PreparedStatement p = c.prepareStatement("SELECT kills, deaths, xp, level FROM minigame_stats WHERE uuid=?")) {
                p.setString(1, uuid.toString());
                try (ResultSet rs = p.executeQuery()) {
                    if (rs.next()) {
                        mini = new MinigameStats(rs.getInt("kills"), rs.getInt("deaths"), rs.getInt("xp"), rs.getInt("level"));
                    }
                }
            }
        } catch (SQLException ignored) {
        }

        // Only the newest session can still be running, so it counts only while open; an older
        // row left open, as by a crash, adds nothing.
        long openSessionMs = 0;
        // Rows come newest first, so index 0 is the newest session.
        if (!sessions.isEmpty() && sessions.get(0).leaveTs() <= 0) {
            openSessionMs = sessions.get(0).durationMs();
        }

        // totalPlayMs is the stored total plus the open session's live length, while the lists
        // keep their newest-first query order.
        return new PlayerDashboardData(
                uuid,
                name,
                firstSeen,
                lastSeen,
                playMs + openSessionMs,
                skin,
                cape,
                chat,
                sessions,
                economy,
                skinHistory,
                bans,
                mini
        );
    }

    /**
     * Lets callers compare and display nullable TEXT columns without null checks.
     */
    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Result of loadPlayerDashboard; each list field keeps the newest-first order of its query.
     */
    public record PlayerDashboardData(
            UUID uuid,
            String name,
            long firstSeen,
            long lastSeen,
            long totalPlayMs,
            String lastSkin,
            String lastCape,
            List<String> chatLines,
            List<SessionPoint> sessions,
            List<EconomyPoint> economyPoints,
            List<SkinCapePoint> skinHistory,
            List<BanPoint> banHistory,
            MinigameStats minigame
    ) {
    }

    /**
     * leaveTs is 0 for a session still open, and durationMs is then its live length at load time.
     */
    public record SessionPoint(long joinTs, long leaveTs, long durationMs, long afkMs) {
    }

    public record EconomyPoint(double balance, int xp, int level, long capturedAt) {
    }

    public record SkinCapePoint(String skin, String cape, long changedAt) {
    }

    /**
     * endsAt is null when the stored ban has no end time.
     */
    public record BanPoint(String reason, long startsAt, Long endsAt, boolean active) {
    }

    public record MinigameStats(int kills, int deaths, int xp, int level) {
    }
}
