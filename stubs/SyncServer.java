// Stand-in for the dashboard server's sync endpoint, which can't be had here: it takes
// POST /mobile/v1/sync with the bearer token it was started with, keeps the sessions by id and
// answers {"accepted": n} for the n sessions of each request.
// Start: java stubs/SyncServer.java <port> <token>   (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncServer {
    static final Map<String, Object> sessions = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        String token = args[1];
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/mobile/v1/sync", exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) { answer(exchange, 405, "{}"); return; }
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "{\"error\":\"unauthorized\"}"); return;
                }
                Map<?, ?> body;
                List<?> received;
                try {
                    body = (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
                    received = (List<?>) body.get("sessions");
                    if (received == null) throw new IllegalArgumentException("no sessions");
                } catch (RuntimeException exception) { answer(exchange, 400, "{\"error\":\"bad request\"}"); return; }
                int held;
                synchronized (sessions) {
                    for (Object session : received) sessions.put((String) ((Map<?, ?>) session).get("id"), session);
                    held = sessions.size();
                }
                System.out.println("device " + body.get("device") + ": " + received.size() + " sessions received, " + held + " held");
                answer(exchange, 200, "{\"accepted\":" + received.size() + "}");
            }
        });
        server.start();
        System.out.println("sync stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

/** Reads JSON text into maps, lists, strings, numbers, booleans and null. */
class Json {
    private final String text;
    private int at;

    Json(String text) { this.text = text; }

    Object value() {
        skip();
        char first = text.charAt(at);
        if (first == '{') {
            var map = new LinkedHashMap<String, Object>();
            if (close('}')) return map;
            do { skip(); String key = (String) value(); skip(); expect(':'); map.put(key, value()); skip(); } while (next(','));
            expect('}');
            return map;
        }
        if (first == '[') {
            var list = new ArrayList<Object>();
            if (close(']')) return list;
            do { list.add(value()); skip(); } while (next(','));
            expect(']');
            return list;
        }
        if (first == '"') return string();
        int start = at;
        while (at < text.length() && ",:]} \t\r\n".indexOf(text.charAt(at)) < 0) at++;
        String word = text.substring(start, at);
        return switch (word) {
            case "true" -> true;
            case "false" -> false;
            case "null" -> null;
            default -> new BigDecimal(word);
        };
    }

    private String string() {
        var out = new StringBuilder();
        for (at++; text.charAt(at) != '"'; at++) {
            char c = text.charAt(at);
            if (c != '\\') { out.append(c); continue; }
            c = text.charAt(++at);
            switch (c) {
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> { out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; }
                default -> out.append(c);
            }
        }
        at++;
        return out.toString();
    }

    private boolean close(char end) { at++; skip(); if (text.charAt(at) != end) return false; at++; return true; }
    private boolean next(char c) { if (at < text.length() && text.charAt(at) == c) { at++; return true; } return false; }
    private void expect(char c) { if (!next(c)) throw new IllegalArgumentException("expected " + c + " at " + at); }
    private void skip() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
}
