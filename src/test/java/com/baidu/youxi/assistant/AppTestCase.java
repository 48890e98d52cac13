/*
 * Base class for the Robolectric tests. Before each test it starts ApiServer on a free port,
 * points the JVM's HTTP proxy properties at it, and clears static app state left by an earlier
 * test. Helpers read a TextView's text, pump the main looper until a condition holds, launch
 * activities through the full lifecycle, and launch whatever activity another one started last.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.youxi.assistant.db.MessageDBHelper;
import com.baidu.youxi.assistant.db.UserDBHelper;
import com.baidu.youxi.assistant.manager.ActivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Runs the app on Robolectric against the API stand-in, reached through the JVM's proxy setting as a
 * person's run would be. Static singletons of the app outlive Robolectric's per-test application, so
 * they are reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port; the port actually bound is read back for the proxy
        // setting.
        server = ApiServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // These private static fields are set by name, so renaming them in the app breaks every
        // test here at setup.
        ReflectionHelpers.setStaticField(UserDBHelper.class, "mDBInstance", null);
        ReflectionHelpers.setStaticField(MessageDBHelper.class, "mDBInstance", null);
        AssistantApplication.mLoginInfoBody = null;
        ReflectionHelpers.setStaticField(ActivityManager.class, "mInstance", null);
    }

    @After
    public void stopServer() {
        // Tests that stop the server start a new one before returning, so there is always a server
        // to stop here.
        server.stop();
    }

    /** Lets background work and the main looper run until the condition holds (10 s at most). */
    /** The text of the activity's TextView (or EditText) with this id. */
    protected static String text(Activity a, int id) {
        // Casting to TextView also covers EditText, its subclass; any other view type under the id
        // throws ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass first runs queued main-thread work, so results posted from background
            // threads are delivered before the condition is checked; the 20 ms sleep gives those
            // threads time, for about 500 passes within the 10 s limit.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Starts an activity as the system would, through create, start, resume and visible. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Passing the intent lets the activity read the extras the starting code put in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The activity that the given one started last, launched in its turn. */
    protected static Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity started from " + from.getClass().getSimpleName());
        }
        // A new activity is built from the recorded intent's class name; the starting activity
        // stays alive alongside it.
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }
}
