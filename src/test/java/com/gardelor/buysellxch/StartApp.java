/*
 * Boots the app under Robolectric as a program rather than a test: main runs the single test
 * method through JUnitCore, prints any failure traces and exits with 0 or 1. The method waits for
 * the Application's queued start-up requests, builds the Launcher, gives the main looper about
 * five seconds, then prints the action bar's title and subtitle and every visible non-empty text,
 * and draws the window into a PNG.
 */
package com.gardelor.buysellxch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host (Robolectric) against the server that R.string.server_url names:
 * lets the Application's first sync arrive, launches the Launcher, prints the texts the screen
 * shows and saves a screenshot to target/launcher.png. Run it with the README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // System.exit makes the exit code reflect the run even while worker threads are still
        // alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Home builds its slider from the DB when its view is made: the first sync goes first.
        ServerSupport.awaitQueued((Application) RuntimeEnvironment.getApplication());
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Fifty rounds of a 100 ms sleep plus 100 ms of looper time give background loads about
        // five seconds before the screen is read.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        View root = launcher.getWindow().getDecorView();
        System.out.println("Title: " + launcher.getSupportActionBar().getTitle()
                + " / " + launcher.getSupportActionBar().getSubtitle());
        print(root);
        // The bitmap takes the decor view's laid-out size, which the qualifiers in @Config fix;
        // native graphics mode is what lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/launcher.png");
        // try-with-resources closes the file even when compress fails.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void print(View v) {
        // A view that is not shown is skipped along with all its children, so hidden screens print
        // nothing.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
