package com.nordatra.rd.rgbpanel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app from SplashActivity with its permissions granted, and closes it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        idle();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Opens the panel grid from the BLE menu, with Bluetooth on. */
    protected RecyclerView openGrid() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main.onOptionsItemSelected(main.getMenu().findItem(R.id.action_ble));
        idle();
        return main.findViewById(ViewIds.fragment_ble_controller_recycler);
    }

    /** Leaves the screen for the panel grid (BLE menu, Bluetooth on) and comes back with back. */
    protected void leaveAndReturn() {
        openGrid();
        main.onBackPressed();
        idle();
    }

    /** The folder the app saves recipes in and the Load setup screen lists. */
    protected File recipeFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + main.getPackageName() + "/Recipe");
    }

    /** The texts shown under a view, in order. */
    protected static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
