package local.personaldashboard.mobile;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * HTTP client for the configured server, with a bearer token and JSON bodies.
 */
final class SyncClient {
    static String validate(String value) throws Exception {
        var uri = new URI(value.trim());
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null
                || (!uri.getScheme().equals("http") && !uri.getScheme().equals("https"))
                || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
            throw new IllegalArgumentException("请输入完整的服务根地址");
        }
        if (uri.getScheme().equals("http")) {
            var host = uri.getHost();
            boolean local = host.equals("localhost") || host.matches("127\\.\\d+\\.\\d+\\.\\d+")
                    || host.matches("10\\.\\d+\\.\\d+\\.\\d+")
                    || host.matches("192\\.168\\.\\d+\\.\\d+")
                    || host.matches("172\\.(1[6-9]|2\\d|3[01])\\.\\d+\\.\\d+");
            if (!local) throw new IllegalArgumentException("公网连接必须使用 HTTPS");
        }
        return value.trim().replaceAll("/+$", "");
    }
    static JSONObject request(Context context, String path, JSONObject body) throws Exception {
        // The stored address is checked again on every request.
        String base = validate(Collector.prefs(context).getString("server", ""));
        var connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so a 3xx response ends in the non-200 error.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000); connection.setReadTimeout(20000);
        connection.setRequestProperty("Authorization", "Bearer " + Collector.prefs(context).getString("token", ""));
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                try (var out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("服务返回 " + code);
            var bytes = new ByteArrayOutputStream();
            try (var input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1;) {
                    bytes.write(buffer, 0, read);
                    // Checked after each chunk, so the response buffer stays close to 4 MiB.
                    if (bytes.size() > 4 * 1024 * 1024) throw new IOException("响应过大");
                }
            }
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } finally { connection.disconnect(); }
    }
    /**
     * Uploads unsynced rows in batches of 300. A batch is marked only when the accepted count
     * equals its size. A full batch loops for more. If the count is an exact multiple of 300, a
     * final request with an empty list is sent.
     */
    static synchronized void sync(Context context) throws Exception {
        if (Collector.prefs(context).getString("server", "").isEmpty()) return;
        try (var store = new Store(context)) {
            while (true) {
                var rows = store.pending("synced", 300);
                var payload = new JSONObject().put("device", Collector.device(context))
                        .put("name", Collector.prefs(context).getString("name", Build.MODEL))
                        .put("role", Collector.prefs(context).getString("role", "personal")).put("sessions", rows);
                var result = request(context, "/mobile/v1/sync", payload);
                if (result.getInt("accepted") != rows.length()) throw new IOException("同步数量未确认");
                for (int index = 0; index < rows.length(); index++) store.marked(
                        rows.getJSONObject(index).getString("id"), "synced");
                if (rows.length() != 300) break;
            }
        }
        // Reached only after every batch is confirmed. An exception leaves the synced time and
        // error unchanged.
        Collector.prefs(context).edit().putLong("synced", System.currentTimeMillis()).remove("shared")
                .putString("error", "").apply();
    }
}
