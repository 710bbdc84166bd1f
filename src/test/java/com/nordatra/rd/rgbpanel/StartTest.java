/*
 * Runs SplashActivity with no permissions granted and checks its three paths: the rationale dialog
 * before any request, finishing when the dialog is refused or the location permission is denied,
 * and launching MainActivity 500 ms after location is granted. Permission results are fed by
 * calling onRequestPermissionsResult directly, and the main looper is advanced by hand so the
 * delayed launch can be timed to the millisecond.
 */
package com.nordatra.rd.rgbpanel;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start with the permissions refused (AppTestCase starts the app with them granted). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Same order as the request the splash makes, which assertArrayEquals checks element by
     * element.
     */
    private static final String[] ALL = {ACCESS_FINE_LOCATION, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

    @Test
    public void refusedPermissionsShowRationaleAskAndDeniedLocationExits() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App need access to Show Location, Read File, Write File",
                shadowOf(rationale).getMessage().toString());
        // No request is made until the user accepts the rationale.
        assertNull(shadowOf(splash).getLastRequestedPermission());

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(ALL, request.requestedPermissions);
        // Clears any activity started so far, so the null check at the end only sees what the
        // denied result caused.
        shadowOf(splash).clearNextStartedActivities();

        splash.onRequestPermissionsResult(request.requestCode, ALL,
                new int[] {PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        // A full second covers the 500 ms launch delay, so the missing activity means no launch
        // was scheduled at all.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void cancelOrBackOnTheRationaleClosesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The negative button finishes the splash without ever asking for the permissions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getLastRequestedPermission());

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // cancel() stands for Back on the dialog and must close the app the same way.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantedLocationLaunchesMainAfterTheDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only location decides: refused storage does not stop the launch.
        splash.onRequestPermissionsResult(2, ALL,
                new int[] {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_DENIED});
        // At 499 ms the launch has not run yet; one more millisecond reaches the 500 ms delay and
        // starts MainActivity.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
