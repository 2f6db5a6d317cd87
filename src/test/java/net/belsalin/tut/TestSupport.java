package net.belsalin.tut;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Starts the stand-in forum server once per JVM and waits for the app's asynchronous work
 * (Volley answers are delivered on the main looper, which Robolectric runs only when idled).
 */
public class TestSupport {
    public static void startServer() {
        stubserver.ForumServer.ensureStarted();
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
            assertTrue("timed out waiting for " + what, condition.call());
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }
}
