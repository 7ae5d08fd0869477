/*
 * Checks SyncClient.sync against the server in stubs/SyncServer.java, started once for the class
 * on a free port, through what that server prints and what sync leaves in Store and the
 * preferences; it also checks which addresses validate accepts.
 */
package local.personaldashboard.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncClientTest {
    private static StandIn server;
    private static int port;
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass public static void start() throws Exception {
        // Binding port 0 gets a free port from the system; the socket closes so the child can bind
        // the same port.
        try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        server = new StandIn("stubs/SyncServer.java", "" + port, "secret");
    }
    @AfterClass public static void stop() { server.close(); }

    private Store storeWith(int sessions) {
        var store = new Store(app);
        // Sessions 0-5, 10-15, 20-25 and so on never overlap, so each becomes its own row.
        for (int index = 0; index < sessions; index++)
            store.insert(new ForegroundParser.Session("a", "a.Main", index * 10L, index * 10L + 5), "A", "personal");
        return store;
    }
    private void configure(String token) {
        // An old error is planted so each test sees whether sync clears it or leaves it.
        Collector.prefs(app).edit().putString("server", "http://127.0.0.1:" + port + "/").putString("token", token)
                .putString("error", "earlier failure").commit();
    }

    @Test public void uploadsInBatchesAndMarksThemSynced() throws Exception {
        configure("secret");
        try (var store = storeWith(301)) {
            SyncClient.sync(app);
            assertEquals(0, store.pending("synced", 10).length());
        }
        server.await("device " + Collector.device(app) + ": 300 sessions received, 300 held");
        // 301 rows went up as 300 and then 1, the second request raising the ids held from 300 to
        // 301.
        server.await("device " + Collector.device(app) + ": 1 sessions received, 301 held");
        assertTrue(Collector.prefs(app).getLong("synced", 0) > 0);
        assertEquals("", Collector.prefs(app).getString("error", null));
    }
    @Test public void nothingHappensWithoutAServer() throws Exception {
        try (var store = storeWith(1)) {
            SyncClient.sync(app);
            assertEquals(1, store.pending("synced", 10).length());
        }
        assertEquals(0, Collector.prefs(app).getLong("synced", 0));
    }
    @Test public void aRefusedTokenLeavesRowsPending() throws Exception {
        configure("wrong");
        try (var store = storeWith(2)) {
            // A 401 reaches the caller as an IOException naming the code; the rows stay pending
            // and the planted error is left as it was.
            var error = assertThrows(IOException.class, () -> SyncClient.sync(app));
            assertTrue(error.getMessage().contains("401"));
            assertEquals(2, store.pending("synced", 10).length());
        }
        assertEquals(0, Collector.prefs(app).getLong("synced", 0));
        assertEquals("earlier failure", Collector.prefs(app).getString("error", null));
    }
    @Test public void validateAcceptsOnlyRootAddresses() throws Exception {
        assertEquals("http://192.168.1.5:8080", SyncClient.validate(" http://192.168.1.5:8080 "));
        assertEquals("http://localhost", SyncClient.validate("http://localhost"));
        assertEquals("https://dashboard.example", SyncClient.validate("https://dashboard.example/"));
        for (String refused : new String[]{"http://dashboard.example", "http://172.32.0.1", "https://dashboard.example/api",
                "https://dashboard.example/?key=1", "https://user@dashboard.example", "ftp://127.0.0.1", "dashboard.example"})
            assertThrows(refused, IllegalArgumentException.class, () -> SyncClient.validate(refused));
    }
}
