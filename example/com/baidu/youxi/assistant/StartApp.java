/*
 * Runs one launch of the app as a single test. The launcher activity is resolved through the
 * package manager and built into the resumed state. The main looper is then pumped until that
 * activity records a start of another activity, and the recorded intent is used to build the next
 * one. That activity's decor view is drawn into a bitmap and written out.
 */
package com.baidu.youxi.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import apiserver.ApiServer;

/**
 * The start: Robolectric is the host. Starts the API stand-in, points the app at it through the
 * JVM's proxy setting, launches the manifest's launcher activity as the system would, lets the
 * splash hand over to the main screen and saves a PNG of that screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0);
        // With these proxy properties, plain http connections in this JVM are sent to the local
        // server, so the app's http base address is answered locally. The port is read back from
        // getPort rather than reusing the 0 that was passed in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // Matching MAIN plus LAUNCHER within the app's own package yields the manifest's
            // launcher activity; setClassName then makes the intent explicit, as a system launch
            // would be.
            ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
            launch.setClassName(app, info.activityInfo.name);
            Activity splash = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            Intent next = null;
            // Each round sleeps 50 ms of real time so work on other threads can progress, then
            // advances the simulated clock by 100 ms so delayed main-thread posts run. The loop
            // ends at the first recorded start, or after 100 rounds.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(splash).getNextStartedActivity();
            }
            Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // Runs tasks posted during setup so the view tree is laid out and has a size before
            // the bitmap is created from it.
            shadowOf(Looper.getMainLooper()).idle();
            View root = main.getWindow().getDecorView().getRootView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen saved to " + png.getAbsolutePath());
        } finally {
            // Stopping in finally releases the server even when launching or drawing throws.
            server.stop();
        }
    }
}
