/*
 * Stand-in for the family audio server, which cannot be had here: the playback leases behind the
 * daily listening limit (POST /api/playback/grant and /api/playback/stop) and the stories
 * (GET /api/audio?path=...), each behind "Authorization: Bearer <token>".
 * Start: java stubs/AudioServer.java [port 8080] [token feifei] [limit minutes 30] [folder stubs/audio]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AudioServer {
    private static final long LEASE_MS = 60000;
    private final HttpServer server;
    private final String token;
    private final int limitMinutes;
    private final Path folder;
    /** Lease id to {start, validForMs}. */
    private final Map<String, long[]> leases = new HashMap<>();
    private LocalDate day = today();
    private long usedMs;

    public AudioServer(int port, String token, int limitMinutes, Path folder) throws IOException {
        this.token = token;
        this.limitMinutes = limitMinutes;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AudioServer server = new AudioServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "feifei", args.length > 2 ? Integer.parseInt(args[2]) : 30,
                Path.of(args.length > 3 ? args[3] : "stubs/audio"));
        System.out.println("Audio server on " + server.base());
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static LocalDate today() { return LocalDate.now(ZoneId.of("Asia/Shanghai")); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":\"登录已过期，请重新打开非非听听。\"}");
                return;
            }
            // Used time starts again on each new day in Asia/Shanghai.
            if (!day.equals(today())) { day = today(); usedMs = 0; leases.clear(); }
            if (path.equals("/api/audio")) {
                String query = exchange.getRequestURI().getRawQuery();
                Path file = folder.resolve(URLDecoder.decode(query == null ? "" : query.replaceFirst("^path=", ""),
                        StandardCharsets.UTF_8));
                if (!Files.isRegularFile(file)) send(exchange, 404, "{\"error\":\"没有找到这个故事。\"}");
                else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
                }
            } else if (path.equals("/api/playback/grant")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                end(field(body, "previous"));
                long remaining = limitMinutes * 60000L - usedMs;
                if (remaining <= 0) {
                    send(exchange, 429, "{\"error\":\"今天的故事时间用完啦。\",\"quota\":" + quota() + "}");
                    return;
                }
                String id = UUID.randomUUID().toString();
                long validFor = Math.min(LEASE_MS, remaining);
                String answer = quota().replaceFirst("^\\{", "{\"id\":\"" + id + "\",\"validForMs\":" + validFor + ",");
                // Reserved at once, so a lease that lapses, neither renewed nor stopped, counts in full.
                usedMs += validFor;
                leases.put(id, new long[] {System.currentTimeMillis(), validFor});
                send(exchange, 200, answer);
            } else if (path.equals("/api/playback/stop")) {
                end(field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "id"));
                send(exchange, 200, quota());
            } else send(exchange, 404, "{\"error\":\"没有这个接口。\"}");
        }
    }

    /** Ends a lease, giving back the part of it that has not elapsed. */
    private void end(String id) {
        long[] lease = leases.remove(id);
        if (lease != null) usedMs -= Math.max(0, lease[0] + lease[1] - System.currentTimeMillis());
    }

    private String quota() {
        long limit = limitMinutes * 60000L;
        return "{\"limitMinutes\":" + limitMinutes + ",\"usedMs\":" + usedMs
                + ",\"remainingMs\":" + Math.max(0, limit - usedMs) + "}";
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
