/*
 * Checks that the app starts on the lobby and that each of the seven lobby buttons opens its
 * screen with its title. Back returns to the lobby with an empty back stack, and back on the lobby
 * itself shows the exit dialog without finishing the activity.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import com.nordatra.rd.rgbpanel.fragment.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The granted start and the lobby's seven buttons, back, and exit. */
public class LobbyTest extends AppTestCase {
    @Test
    public void eachButtonOpensItsScreenBackReturnsAndBackOnLobbyAsksToExit() {
        assertTrue(main.getCurrentFragment() instanceof LobbyFragment);
        assertEquals("RGB Panel", title());
        // Each row holds the lobby button, the fragment class it must show, and the string its
        // title must match; the script button opens BlankFragment.
        Object[][] screens = {
            {ViewIds.fragment_lobby_mode_cct, CctModeFragment.class, R.string.lobby_mode_cct},
            {ViewIds.fragment_lobby_mode_rgb, RgbModeFragment.class, R.string.lobby_mode_rgb},
            {ViewIds.fragment_lobby_mode_hsi, HsiModeFragment.class, R.string.lobby_mode_hsi},
            {ViewIds.fragment_lobby_mode_cie1931, Cie1931ModeFragment.class, R.string.lobby_mode_cie1931_abbr},
            {ViewIds.fragment_lobby_mode_gel, GelModeFragment.class, R.string.lobby_mode_gel},
            {ViewIds.fragment_lobby_mode_effect, EffectModeFragment.class, R.string.lobby_mode_effect},
            {ViewIds.fragment_lobby_mode_script, BlankFragment.class, R.string.lobby_mode_script},
        };
        for (Object[] screen : screens) {
            main.findViewById((Integer) screen[0]).performClick();
            idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(screen[1], shown.getClass());
            assertEquals(main.getString((Integer) screen[2]), title());

            main.onBackPressed();
            idle();
            // A back-stack count of 0 shows that back removed the screen rather than leaving an
            // entry.
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals("RGB Panel", title());
        }

        // Back on the lobby itself only shows the exit dialog; the activity is not finishing.
        main.onBackPressed();
        idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(main.getString(R.string.alert_exitApp_title), shadowOf(exit).getTitle().toString());
        assertFalse(main.isFinishing());
    }

    private String title() {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }
}
