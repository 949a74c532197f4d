package io.didomi.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK as a host app does: a fresh singleton, initialize with one of the host app's
 * configurations (src/test/assets), then the main looper run until the background work is done.
 */
public final class SdkTestSupport {
    public static final String API_KEY = "0123456789abcdef0123456789abcdef0123";

    private SdkTestSupport() {
    }

    public static Didomi newDidomi() throws Exception {
        Field instance = Didomi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return Didomi.getInstance();
    }

    public static Didomi start(String configuration) throws Exception {
        Didomi didomi = newDidomi();
        didomi.initialize(application(), API_KEY, configuration, null, null);
        awaitBackground();
        return didomi;
    }

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the SDK's executor to run all it was given, then delivers the posted events. */
    public static void awaitBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        DidomiExecutor.getInstance().execute(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("the SDK's background work did not finish");
        }
        idleMain();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work that queues more of it (an API event's post, a scheduled download). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            awaitBackground();
        }
    }
}
