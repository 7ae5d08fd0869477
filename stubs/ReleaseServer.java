// Stand-in for GitHub's releases API of the app's repository, which can't be reached here. It
// serves one release folder over HTTPS on 127.0.0.1:443 with the certificate for api.github.com
// in stubs/api.github.com.p12; the JVM that reads it maps api.github.com to this machine
// (-Djdk.net.hosts.file=stubs/hosts) and trusts that certificate (-Djavax.net.ssl.trustStore).
//   GET /repos/<repo>/releases/latest       tag_name = the folder's name, assets = its files
//   GET /repos/<repo>/releases/assets/<id>  the bytes of the file with that id
// Start, from the project folder: java stubs/ReleaseServer.java <release folder>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReleaseServer {
    static final String PREFIX = "/repos/example-owner/personal-dashboard-android/releases/";
    static final char[] PASSWORD = "stand-in".toCharArray();

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]).getAbsoluteFile();
        var keys = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream("stubs/api.github.com.p12")) { keys.load(in, PASSWORD); }
        var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        var tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                File[] assets = folder.listFiles(File::isFile);
                if (assets == null) assets = new File[0];
                Arrays.sort(assets);
                // Unlike GitHub's API, which answers this path with the asset's JSON description
                // unless the request asks for application/octet-stream and then redirects to the
                // file, this returns the bytes directly whatever the Accept header.
                String asset = path.startsWith(PREFIX + "assets/") ? path.substring(PREFIX.length() + 7) : "";
                int id = asset.matches("[0-9]{1,9}") ? Integer.parseInt(asset) : 0;
                System.out.println(exchange.getRequestMethod() + " " + path);
                if (!"GET".equals(exchange.getRequestMethod())) answer(exchange, 405, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                else if (path.equals(PREFIX + "latest")) answer(exchange, 200, "application/json", latest(folder.getName(), assets));
                else if (id >= 1 && id <= assets.length)
                    answer(exchange, 200, "application/octet-stream", Files.readAllBytes(assets[id - 1].toPath()));
                else answer(exchange, 404, "application/json", "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("releases stand-in listening on https://127.0.0.1:443, serving " + folder);
    }

    /** The release as JSON: asset ids count from 1 in file name order. */
    static byte[] latest(String tag, File[] assets) {
        // Real release objects carry many more fields, and real asset ids are large numbers, not
        // counted from 1.
        var json = new StringBuilder("{\"tag_name\":" + quote(tag) + ",\"draft\":false,\"prerelease\":false,\"assets\":[");
        for (int index = 0; index < assets.length; index++)
            json.append(index == 0 ? "" : ",").append("{\"id\":").append(index + 1).append(",\"name\":")
                    .append(quote(assets[index].getName())).append(",\"size\":").append(assets[index].length()).append('}');
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String text) { return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }

    static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
