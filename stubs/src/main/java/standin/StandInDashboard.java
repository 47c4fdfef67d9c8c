/*
 * Stand-in for the outside dashboard API that the plug-in's ExternalDashboardClient posts to; that
 * server cannot be had here. It keeps all in memory: POST /register, /alive, /render and /update
 * take JSON, and GET /page/ID shows the kept player document, with the latest live values of that
 * player, as plain JSON in place of a rendered page. Each call it takes is printed.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInDashboard {
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    private final String key;
    private final PrintStream out;
    private final HttpServer http;
    /** Hostname by registered server id. */
    private final Map<String, String> servers = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> pages = new ConcurrentHashMap<>();
    /** Latest live values by player UUID. */
    private final Map<String, JsonObject> live = new ConcurrentHashMap<>();
    private final AtomicInteger lastPageId = new AtomicInteger();

    public StandInDashboard(int port, String key, PrintStream out) throws IOException {
        this.key = key;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Usage: java -cp paper-standin-1.0.0-server.jar standin.StandInDashboard PORT KEY */
    public static void main(String[] args) throws IOException {
        new StandInDashboard(Integer.parseInt(args[0]), args[1], System.out);
        System.out.println("Dashboard stand-in on http://localhost:" + args[0]);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            reply = answer(method, path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply = new Reply(400, "bad request: " + e.getMessage());
        }
        out.println(method + " " + path + " -> " + reply.status());
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(body);
        }
    }

    private Reply answer(String method, String path, String body) {
        if (method.equals("GET") && path.startsWith("/page/")) {
            JsonObject page = pages.get(path.substring("/page/".length()));
            if (page == null) {
                return new Reply(404, "no such page");
            }
            JsonObject shown = page.deepCopy();
            JsonObject liveValues = live.get(page.get("uuid").getAsString());
            if (liveValues != null) {
                shown.add("live", liveValues);
            }
            return new Reply(200, PRETTY.toJson(shown));
        }
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        if (!key.equals(text(json, "key"))) {
            return new Reply(403, "wrong key");
        }
        String serverId = text(json, "serverId");
        switch (path) {
            case "/register" -> servers.put(serverId, text(json, "hostname"));
            case "/alive" -> {
                if (!servers.containsKey(serverId)) {
                    return new Reply(404, "server not registered");
                }
            }
            case "/render" -> {
                String id = String.valueOf(lastPageId.incrementAndGet());
                pages.put(id, json.getAsJsonObject("player"));
                JsonObject url = new JsonObject();
                url.addProperty("url", "http://localhost:" + port() + "/page/" + id);
                return new Reply(200, url.toString());
            }
            case "/update" -> live.put(text(json.getAsJsonObject("player"), "uuid"), json.getAsJsonObject("live"));
            default -> {
                return new Reply(404, "no such call");
            }
        }
        return new Reply(200, "{}");
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private record Reply(int status, String body) {
    }
}
