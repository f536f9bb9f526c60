package bvr.cinemapichollu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The host's part for the tests: the stand-in servers, the app's signing certificate (an installed
 * app always has one; Robolectric leaves it out) and waiting for background work to reach the
 * main thread.
 */
public final class TestHost {

    private TestHost() {
    }

    public static void start() {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds of real time. Each
     * round moves Robolectric's clock on by 10 ms, since ExoPlayer's playback loop runs on it.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
