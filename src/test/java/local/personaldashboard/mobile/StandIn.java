/*
 * Runs a Java source file in a child JVM taken from java.home, copies its merged output and error
 * lines into lines on a reader thread, and lets tests block until some text appears; the
 * constructor returns only after the program prints listening, and close destroys the process.
 */
package local.personaldashboard.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Starts a stand-in from stubs/ as the README's command does, and keeps what it prints. */
final class StandIn implements AutoCloseable {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    StandIn(String... command) throws Exception {
        var line = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        line.addAll(List.of(command));
        process = new ProcessBuilder(line).redirectErrorStream(true).start();
        var thread = new Thread(() -> {
            try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // notifyAll wakes await as each line arrives, rather than after its one-second
                // wait.
                for (String text; (text = reader.readLine()) != null; ) synchronized (lines) { lines.add(text); lines.notifyAll(); }
            } catch (IOException ignored) { }
        });
        // A daemon thread, so a reader still blocked on output cannot keep the test JVM running.
        thread.setDaemon(true);
        thread.start();
        await("listening");
    }
    /** Waits up to a minute for a printed line that holds text. */
    void await(String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            while (lines.stream().noneMatch(line -> line.contains(text))) {
                // A process that has exited fails at once, with every line seen so far in the
                // message.
                if (System.currentTimeMillis() > until || !process.isAlive()) throw new AssertionError("no \"" + text + "\" in " + lines);
                lines.wait(1000);
            }
        }
    }
    @Override public void close() { process.destroy(); }
}
