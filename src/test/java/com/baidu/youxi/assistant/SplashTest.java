/*
 * Tests the splash screen against the test server: a launch clears the saved new-version note,
 * sends one install-shortcut broadcast, ignores Back, fetches the day's picture, stores the next
 * fetch time as the coming local midnight and starts the main screen after 3 seconds. Shared
 * preferences carry state between launches, so the second launch shows the stored picture without
 * a request, and the third, with the next fetch time moved into the past, fetches again.
 */
package com.baidu.youxi.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.baidu.youxi.assistant.activity.MainActivity;
import com.baidu.youxi.assistant.activity.SplashActivity;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.sharepreference.SpUpdate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import apiserver.ApiServer;

/** The splash screen: the day's picture fetched once a day, the shortcut, the hand-over after 3 s. */
public class SplashTest extends AppTestCase {

    /**
     * Counts every INSTALL_SHORTCUT broadcast the application has sent so far in this test.
     */
    private static long shortcuts() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
    }

    @Test
    public void theDaysPictureIsFetchedOnceAndTheMainScreenFollowsAfterThreeSeconds() {
        SpUpdate.setNewVersion("1.0.0");
        SplashActivity splash = launch(SplashActivity.class);
        assertEquals("", SpUpdate.getNewVersion());
        assertEquals(1, shortcuts());
        splash.onBackPressed();
        assertFalse(splash.isFinishing());

        // Start of tomorrow in the device's zone, in epoch ms; the stored next update time must
        // equal it exactly.
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        waitFor(() -> SpConfig.getNextUpdateTime() == midnight);
        assertEquals(1, server.requestCount(ApiServer.SPLASH_URL));
        // 2900 ms of main-looper time start nothing; the next 100 ms reach 3000 and the main
        // screen starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // the second start of the day shows the picture from its file
        splash = launch(SplashActivity.class);
        assertTrue(((ImageView) splash.findViewById(R.id.splash_iv_ad)).getDrawable() instanceof BitmapDrawable);
        assertEquals(1, server.requestCount(ApiServer.SPLASH_URL));
        // Still one: the second launch sent no new shortcut broadcast.
        assertEquals(1, shortcuts());

        // the next day fetches it again
        SpConfig.setNextUpdateTime(System.currentTimeMillis() - 1);
        launch(SplashActivity.class);
        waitFor(() -> server.requestCount(ApiServer.SPLASH_URL) == 2 && SpConfig.getNextUpdateTime() == midnight);
    }
}
