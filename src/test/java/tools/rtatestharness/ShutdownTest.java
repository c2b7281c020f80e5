package tools.rtatestharness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

import servicebus.StandInServiceBus;

/**
 * Closing the window ends the harness. The harness exits its process, so it runs in a
 * process of its own.
 */
class ShutdownTest {

    /** Starts the harness and closes its window, as a user would, once it shows. */
    public static void main(String[] args) {
        // Every half second, asks the JavaFX thread to request closing the first showing window;
        // Platform.runLater throws IllegalStateException until the toolkit starts, so that case
        // just retries.
        Thread closer = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(500);
                    Platform.runLater(() -> Window.getWindows().stream().filter(Window::isShowing).findFirst()
                            .ifPresent(window -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST))));
                } catch (IllegalStateException | InterruptedException toolkitNotStartedYet) {
                }
            }
        });
        // A daemon thread, so its endless loop cannot keep the JVM alive.
        closer.setDaemon(true);
        closer.start();
        RtaTestHarnessApp.main(args);
    }

    @Test
    void closingTheWindowShutsTheHarnessDownAndEndsTheProcess() throws Exception {
        try (StandInServiceBus bus = new StandInServiceBus(Paths.get("stubs/courses.textproto"))) {
            // Uses the same java binary and classpath as this JVM, so the child runs main above;
            // stderr merges into stdout.
            Process harness = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), ShutdownTest.class.getName())
                    .redirectErrorStream(true).start();
            assertTrue(harness.waitFor(60, TimeUnit.SECONDS));
            String output = new String(harness.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, harness.exitValue(), output);
            assertFalse(output.contains("Why was the shutdownApp() method not invoked?"), output);
        }
    }
}
