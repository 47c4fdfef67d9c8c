/*
 * Talks to a remote dashboard service over JSON POST requests. It can register the server, send a
 * heartbeat, ask for a player's page to be rendered, and push live values. Each public method
 * builds its request body by joining strings through the str/num/dec/bool helpers and the list
 * serializers, then passes it to post. post returns the response text, or null on any failure.
 * post also records the last HTTP status and a failure description in volatile fields, so a caller
 * can explain a false or null result after the call returns. Every request carries serverId and
 * the shared key inside the body, not in headers.
 */
package eu.miretor.hoshstats.api;

import eu.miretor.hoshstats.storage.PlayerStatsRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class ExternalDashboardClient {
    private final String apiBaseUrl;
    private final String sharedKey;
    private final String serverId;
    /**
     * Holds -1 until the first response, and is reset to -1 whenever post catches an exception.
     * Otherwise it holds the status of the latest response, successful or not.
     */
    private volatile int lastStatusCode = -1;
    /**
     * Cleared on each 2xx response. Filled as "HTTP <code> <error body>" or "<ExceptionName>:
     * <message>" when a request fails.
     */
    private volatile String lastFailureDetail = "";

    public ExternalDashboardClient(String apiBaseUrl, String sharedKey, String serverId) {
        this.apiBaseUrl = apiBaseUrl;
        this.sharedKey = sharedKey;
        this.serverId = serverId;
    }

    /**
     * Success only means post got a 2xx status and read the body; the body's content is ignored.
     */
    public boolean register(String hostname) {
        String body = "{"
                + str("serverId", serverId)
                + "," + str("hostname", hostname)
                + "," + str("key", sharedKey)
                + "}";
        return post("/register", body) != null;
    }

    /**
     * Heartbeat call with the same success rule as register: any 2xx response counts, whatever it
     * contains.
     */
    public boolean alive() {
        String body = "{"
                + str("serverId", serverId)
                + "," + str("key", sharedKey)
                + "}";
        return post("/alive", body) != null;
    }

    /**
     * Sends the whole player snapshot nested under "player", with each history list serialized as
     * a JSON array and the four minigame counters as a nested object. Returns the page URL, or
     * null if the request failed or the reply has no "url" string field.
     */
    public String renderPage(UUID uuid, PlayerStatsRepository.PlayerDashboardData data, List<CustomValue> customStatic, List<CustomValue> customLive) {
        String body = "{"
                + str("serverId", serverId)
                + "," + str("key", sharedKey)
                + ",\"player\":{"
                + str("uuid", uuid.toString())
                + "," + str("name", data.name())
                + "," + num("firstSeen", data.firstSeen())
                + "," + num("lastSeen", data.lastSeen())
                + "," + num("totalPlayMs", data.totalPlayMs())
                + "," + str("lastSkin", data.lastSkin())
                + "," + str("lastCape", data.lastCape())
                + ",\"chatLines\":" + jsonArray(data.chatLines())
                + ",\"sessions\":" + sessions(data.sessions())
                + ",\"economyPoints\":" + economy(data.economyPoints())
                + ",\"skinHistory\":" + skins(data.skinHistory())
                + ",\"banHistory\":" + bans(data.banHistory())
                + ",\"minigame\":{"
                + num("kills", data.minigame().kills())
                + "," + num("deaths", data.minigame().deaths())
                + "," + num("xp", data.minigame().xp())
                + "," + num("level", data.minigame().level())
                + "},\"customStatic\":" + customValues(customStatic)
                + ",\"customLive\":" + customValues(customLive)
                + "}"
                + "}";
        String response = post("/render", body);
        if (response == null) {
            return null;
        }
        // A reply of {"url":"abc"} yields abc. A reply of {"url": "abc"}, with a space after the
        // colon, yields null, because the search needs the exact text "url":".
        return extractValue(response, "url");
    }

    /**
     * Sends only the fields that change while a player is on the server: play time, online flag
     * and live custom values. The player is identified by UUID alone.
     */
    public boolean sendLiveUpdate(UUID uuid, long totalPlayMs, boolean online, List<CustomValue> customLive) {
        String body = "{"
                + str("serverId", serverId)
                + "," + str("key", sharedKey)
                + ",\"player\":{"
                + str("uuid", uuid.toString())
                + "},\"live\":{"
                + num("totalPlayMs", totalPlayMs)
                + "," + bool("online", online)
                + ",\"customLive\":" + customValues(customLive)
                + "}"
                + "}";
        return post("/update", body) != null;
    }

    /**
     * Each serializer here writes a comma before every element except the first, so an empty list
     * gives "[]" and one element gives "[{...}]" with no trailing comma.
     */
    private static String sessions(List<PlayerStatsRepository.SessionPoint> values) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (PlayerStatsRepository.SessionPoint v : values) {
            if (!first) sb.append(',');
            sb.append("{")
                    .append(num("joinTs", v.joinTs())).append(',')
                    .append(num("leaveTs", v.leaveTs())).append(',')
                    .append(num("durationMs", v.durationMs())).append(',')
                    .append(num("afkMs", v.afkMs()))
                    .append("}");
            first = false;
        }
        sb.append(']');
        return sb.toString();
    }

    private static String economy(List<PlayerStatsRepository.EconomyPoint> values) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (PlayerStatsRepository.EconomyPoint v : values) {
            if (!first) sb.append(',');
            // Balance goes through Double's toString, so 12.5 becomes 12.5 and 10000000.0 becomes
            // 1.0E7, which JSON still reads as a number.
            sb.append("{")
                    .append(dec("balance", v.balance())).append(',')
                    .append(num("xp", v.xp())).append(',')
                    .append(num("level", v.level())).append(',')
                    .append(num("capturedAt", v.capturedAt()))
                    .append("}");
            first = false;
        }
        sb.append(']');
        return sb.toString();
    }

    private static String skins(List<PlayerStatsRepository.SkinCapePoint> values) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (PlayerStatsRepository.SkinCapePoint v : values) {
            if (!first) sb.append(',');
            sb.append("{")
                    .append(str("skin", v.skin())).append(',')
                    .append(str("cape", v.cape())).append(',')
                    .append(num("changedAt", v.changedAt()))
                    .append("}");
            first = false;
        }
        sb.append(']');
        return sb.toString();
    }

    private static String bans(List<PlayerStatsRepository.BanPoint> values) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (PlayerStatsRepository.BanPoint v : values) {
            if (!first) sb.append(',');
            // A missing end time is written as JSON null rather than a number. The other fields
            // are always present.
            sb.append("{")
                    .append(str("reason", v.reason())).append(',')
                    .append(num("startsAt", v.startsAt())).append(',')
                    .append(v.endsAt() == null ? "\"endsAt\":null" : num("endsAt", v.endsAt())).append(',')
                    .append(bool("active", v.active()))
                    .append("}");
            first = false;
        }
        sb.append(']');
        return sb.toString();
    }

    private static String customValues(List<CustomValue> values) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (CustomValue v : values) {
            if (!first) sb.append(',');
            sb.append("{")
                    .append(str("label", v.label())).append(',')
                    .append(str("value", v.value())).append(',')
                    .append(str("mode", v.mode()))
                    .append("}");
            first = false;
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Connect timeout is 7 s and read timeout is 10 s, so a single call can block its thread for
     * that long. The connection is disconnected in finally on every path.
     */
    private String post(String path, String body) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(apiBaseUrl + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Writing the body and then reading the status is what actually sends the request and
            // waits for the reply.
            int code = conn.getResponseCode();
            lastStatusCode = code;
            // Any status outside 200–299 counts as failure. The error stream is read only to
            // enrich the detail text, and problems while reading it are swallowed.
            if (code < 200 || code >= 300) {
                String errorBody = "";
                try (InputStream err = conn.getErrorStream()) {
                    if (err != null) {
                        errorBody = new String(err.readAllBytes(), StandardCharsets.UTF_8);
                    }
                } catch (Exception ignored) {
                }
                // A 403 with body "bad key" gives "HTTP 403 bad key". A blank body gives just
                // "HTTP 403".
                lastFailureDetail = "HTTP " + code + (errorBody.isBlank() ? "" : " " + errorBody);
                return null;
            }
            lastFailureDetail = "";
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            lastStatusCode = -1;
            lastFailureDetail = e.getClass().getSimpleName() + ": " + e.getMessage();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public int lastStatusCode() {
        return lastStatusCode;
    }

    public String lastFailureDetail() {
        return lastFailureDetail;
    }

    private static String jsonArray(Iterable<String> values) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (String value : values) {
            if (!first) sb.append(',');
            // Strings are quoted and escaped the same way as single values. A null element becomes
            // "".
            sb.append('"').append(escapeJson(value)).append('"');
            first = false;
        }
        sb.append(']');
        return sb.toString();
    }

    private static String str(String key, String value) {
        // Only the value is escaped; keys are written as given. A null value is sent as an empty
        // string rather than JSON null.
        return "\"" + key + "\":\"" + escapeJson(value) + "\"";
    }

    private static String num(String key, long value) {
        return "\"" + key + "\":" + value;
    }

    private static String dec(String key, double value) {
        return "\"" + key + "\":" + value;
    }

    private static String bool(String key, boolean value) {
        return "\"" + key + "\":" + (value ? "true" : "false");
    }

    /**
     * Backslashes are doubled before quotes are escaped. Doing it the other way round would double
     * the backslash just added before a quote. Example: a\b"c becomes a\\b\"c.
     */
    private static String escapeJson(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String extractValue(String json, String key) {
        // The value ends at the next double quote after the opening one, and only the first
        // occurrence of the key is used.
        String needle = "\"" + key + "\":\"";
        int start = json.indexOf(needle);
        if (start < 0) {
            return null;
        }
        int from = start + needle.length();
        int end = json.indexOf("\"", from);
        if (end < 0) {
            return null;
        }
        return json.substring(from, end);
    }

    /**
     * Label, value and mode are each sent as JSON strings by customValues.
     */
    public record CustomValue(String label, String value, String mode) {
    }
}
