/*
 * Stand-in for the gateway server, the product's backend, which can't be had here. It serves the
 * endpoints the app calls, on 127.0.0.1 and a free port, from its own state: the API key it pairs
 * with, the device tokens it issued, the jobs and schedules queued by whoever started it, and the
 * statuses, push tokens and presence acks it received.
 *
 * On its own: java stubs/host/com/syrador/app/host/GatewayServer.java API_KEY
 */
package com.syrador.app.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GatewayServer implements AutoCloseable {

    private static final Pattern STATUS_PATH = Pattern.compile("/api/gateway/jobs/([^/]+)/status");

    private final HttpServer server;
    private final String apiKey;
    private final Set<String> tokens = new HashSet<>();
    private final ArrayDeque<String[]> queued = new ArrayDeque<>();
    private final Set<String> handedOut = new HashSet<>();
    private final TreeSet<String> schedules = new TreeSet<>();
    private final Map<String, Map<String, String>> statuses = new HashMap<>();
    private final List<String> pushTokens = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private int devices;
    private int unavailable;

    public GatewayServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/gateway/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Issues a device token, as pairing with the API key does; returns {deviceId, deviceToken}. */
    public synchronized String[] pair() {
        String[] device = {"device-" + (++devices), UUID.randomUUID().toString()};
        tokens.add(device[1]);
        return device;
    }

    public synchronized void revokeTokens() {
        tokens.clear();
    }

    public synchronized void queueJob(String id, String to, String message) {
        queued.add(new String[] {id, to, message});
    }

    /** An ISO-8601 run time such as 2030-01-01T10:00:00.000Z. */
    public synchronized void addSchedule(String nextRunAt) {
        schedules.add(nextRunAt);
    }

    /** The next [count] status reports are answered 503, as while the server is overloaded. */
    public synchronized void refuseStatusReports(int count) {
        unavailable = count;
    }

    /** The recorded report of a job: status, error and failureKind; null before one came. */
    public synchronized Map<String, String> status(String jobId) {
        return statuses.get(jobId);
    }

    public synchronized List<String> pushTokens() {
        return new ArrayList<>(pushTokens);
    }

    /** Each request so far, as "METHOD /path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        requests.add(exchange.getRequestMethod() + " " + path);
        if (path.equals("/api/gateway/connect")) {
            if (!bearer.equals(apiKey)) {
                reply(exchange, 401, "{\"error\":\"invalid API key\"}");
                return;
            }
            String[] device = pair();
            reply(exchange, 200, "{\"deviceId\":" + quote(device[0]) + ",\"deviceToken\":" + quote(device[1]) + "}");
            return;
        }
        if (!tokens.contains(bearer)) {
            reply(exchange, 401, "{\"error\":\"invalid device token\"}");
            return;
        }
        String next = schedules.isEmpty() ? "" : ",\"nextScheduleAt\":" + quote(schedules.first());
        Matcher status = STATUS_PATH.matcher(path);
        switch (path) {
            case "/api/gateway/heartbeat":
                reply(exchange, 200, "{\"ok\":true" + next + "}");
                return;
            case "/api/gateway/jobs/next":
                String[] job = queued.poll();
                if (job == null) {
                    reply(exchange, 200, "{\"job\":null}");
                    return;
                }
                handedOut.add(job[0]);
                reply(exchange, 200, "{\"job\":{\"id\":" + quote(job[0]) + ",\"to\":" + quote(job[1]) + ",\"message\":" + quote(job[2]) + "}}");
                return;
            case "/api/gateway/summary":
                long sent = statuses.values().stream().filter(s -> "sent".equals(s.get("status"))).count();
                long failed = statuses.values().stream().filter(s -> "failed".equals(s.get("status"))).count();
                reply(exchange, 200, "{\"messages\":{\"sent\":" + sent + ",\"failed\":" + failed + "}" + next + "}");
                return;
            case "/api/gateway/schedules/upcoming":
                StringBuilder rows = new StringBuilder();
                for (String run : schedules) rows.append(rows.length() == 0 ? "" : ",").append("{\"nextRunAt\":").append(quote(run)).append("}");
                reply(exchange, 200, "{\"schedules\":[" + rows + "]}");
                return;
            case "/api/gateway/push-token":
                pushTokens.add(field(body, "fcmToken"));
                reply(exchange, 200, "{\"ok\":true}");
                return;
            case "/api/gateway/presence":
                reply(exchange, 200, "{\"ok\":true}");
                return;
            default:
                if (!status.matches()) {
                    reply(exchange, 404, "{\"error\":\"not found\"}");
                } else if (unavailable > 0) {
                    unavailable--;
                    reply(exchange, 503, "{\"error\":\"unavailable\"}");
                } else if (!List.of("sent", "failed").contains(String.valueOf(field(body, "status")))) {
                    reply(exchange, 400, "{\"error\":\"invalid status\"}");
                } else if (!handedOut.contains(status.group(1))) {
                    reply(exchange, 404, "{\"error\":\"unknown job\"}");
                } else {
                    Map<String, String> report = new HashMap<>();
                    for (String key : new String[] {"status", "error", "failureKind"}) report.put(key, field(body, key));
                    statuses.put(status.group(1), report);
                    reply(exchange, 200, "{\"ok\":true}");
                }
        }
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        GatewayServer server = new GatewayServer(args.length > 0 ? args[0] : "api-key");
        System.out.println("gateway server stand-in at " + server.url());
    }
}
