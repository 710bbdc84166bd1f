/*
 * Launches the app the way the system does and prints what the first screen offers, for a manual
 * look rather than an assertion. It grants the three permissions, builds SplashActivity, advances
 * the main looper past its delay, then builds MainActivity from the intent the splash started. It
 * prints the action bar title, every Button under the lobby fragment and the visible menu items,
 * and draws the window into target/start.png.
 */
package com.nordatra.rd.rgbpanel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the Android system would: grants what SplashActivity checks, launches it,
 * lets its delay run and opens the MainActivity it asks for. Run with: mvn -B -Dtest=StartApp test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 500 ms is the delay StartTest measures between the permission result and the launch, so
        // after it the started intent is there.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Passing the splash's intent lets MainActivity start with whatever extras the splash put
        // in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(main.getMainLooper()).idle();

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        StringBuilder lobby = new StringBuilder("Lobby:");
        appendButtons(main.findViewById(ViewIds.fragment_lobby), lobby);
        System.out.println(lobby);
        StringBuilder items = new StringBuilder("Menu:");
        Menu menu = main.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) items.append(" [").append(menu.getItem(i).getTitle()).append("]");
        }
        System.out.println(items);

        View root = main.getWindow().getDecorView();
        // The decor view has been laid out by setup(), so its size is known; createBitmap would
        // throw if either side were zero. Native graphics mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
    }

    /**
     * Depth-first walk that appends the text of each Button in child order; other leaf views are
     * skipped.
     */
    private static void appendButtons(View view, StringBuilder out) {
        if (view instanceof Button) {
            out.append(" [").append(((Button) view).getText()).append("]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) appendButtons(group.getChildAt(i), out);
        }
    }
}
