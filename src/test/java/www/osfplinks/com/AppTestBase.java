/*
 * Base for the app's Robolectric tests: one BackendServer per test class, app URLs pointed at it
 * before each test, and a teardown that drains background work and closes the activity. Tests call
 * startMain to open MainActivity past its first-run screens, then use idle and waitFor to let
 * main-thread work and real background threads progress.
 */
package www.osfplinks.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in and the app the way a user who accepted the terms opens it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static and shared by all tests of a class, so tests compare received counts before and after
     * rather than assume the lists are empty.
     */
    protected static BackendServer backend;
    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startBackend() {
        backend = BackendServer.start(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void pointAppAtBackend() {
        // Reset before every test, because a test may point baseUrl at another server.
        MyApplicationVariables.baseUrl = backend.baseUrl();
        MyApplicationVariables.registerUrl = backend.baseUrl() + "mobile_store_android_device.aspx";
        MyApplicationVariables.nextGameUrl = backend.baseUrl() + "mobile_json_nextgame.aspx?key="
                + MyApplicationVariables.appKey + "&os=android";
    }

    @After
    public void closeApp() throws Exception {
        // the app's tasks still running end here, so no reply of this test lands in the next one
        FutureTask<Void> last = new FutureTask<>(() -> null);
        // The serial executor runs tasks one at a time in order, so when this empty task is done
        // every AsyncTask queued before it has finished; after 30 s get throws and the test fails.
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(30, TimeUnit.SECONDS);
        // Delivers the results those tasks posted to the main looper before the activity closes.
        idle();
        if (controller != null) {
            // Errors from the closing lifecycle calls are ignored so they cannot hide the test's
            // own result.
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** The terms are accepted and the ad consent answered, so MainActivity opens straight on its tabs. */
    protected static void acceptFirstRun() {
        // commit writes synchronously, so the values are in place before the activity reads them.
        prefs().edit().putBoolean("whats_new_920", false).putString("welcometermsaccepted", "1")
                .putInt("ad_consent", 1).commit();
    }

    protected MainActivity startMain() {
        acceptFirstRun();
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Runs what is posted to the main thread, letting one frame's time pass so views are laid out. */
    protected static void idle() {
        // Also moves the paused looper's clock on by 16 ms, so posts delayed by up to that much
        // run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Idles the main thread until the condition holds (background tasks run on real threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 30 s, idling and then sleeping 25 ms so background threads can work;
        // after the deadline one last idle and check turn a timeout into an assertion that names
        // what was awaited.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
