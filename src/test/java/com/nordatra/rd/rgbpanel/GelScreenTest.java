/*
 * Drives the gel screen: the series spinner, swatch taps and the power bar. After each step it
 * checks the command in BleConnection's buffer, built with ColorCommands from the chosen gel's
 * index, x, y and power. The primary series sends code 5 (53) and the secondary sends code 6 (54).
 * The test then checks that the bar survives a visit to the panel grid, and that series, swatch
 * and power survive a round trip through the lobby.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.nordatra.rd.rgbpanel.ble.ColorCommands;
import com.nordatra.rd.rgbpanel.data.GelPresets;
import com.nordatra.rd.rgbpanel.fragment.GelModeFragment;
import org.junit.Test;

/** The gel screen's series, swatches, power bar, commands and saved state. */
public class GelScreenTest extends AppTestCase {
    /**
     * Unchecked cast: the caller names the fragment type it expects the lobby button to open.
     */
    @SuppressWarnings("unchecked")
    private <T> T open(int lobbyButton) {
        main.findViewById(lobbyButton).performClick();
        idle();
        return (T) main.getCurrentFragment();
    }

    private void tap(int position) {
        RecyclerView list = main.findViewById(ViewIds.fragment_gel_mode_recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void seriesSwatchPowerSendAndComeBack() {
        GelModeFragment gel = open(ViewIds.fragment_lobby_mode_gel);
        Spinner series = main.findViewById(ViewIds.fragment_gel_mode_spinner);
        SeekBar power = main.findViewById(ViewIds.fragment_gel_mode_pwr_bar);
        // The screen opens on the primary series.
        assertEquals(GelPresets.getPrimaryGels(), gel.getAdapter().data);

        // Tapping swatch 3 sends the Rosco command with that gel's x and y and power 0.
        tap(3);
        GelPresets.ColorGelData rosco = GelPresets.getPrimaryGels().get(3);
        byte[] buffer = main.getBleController().getBuffer();
        assertEquals(53, buffer[0]);
        assertArrayEquals(ColorCommands.buildRoscoGelCommand((byte) 3, rosco.getX(), rosco.getY(), (byte) 0), buffer);

        // Moving the bar updates its label and sends the same gel again with power 70.
        power.setProgress(70);
        assertEquals("70", ((TextView) main.findViewById(ViewIds.fragment_gel_mode_pwr_text)).getText().toString());
        assertArrayEquals(ColorCommands.buildRoscoGelCommand((byte) 3, rosco.getX(), rosco.getY(), (byte) 70),
                main.getBleController().getBuffer());

        // To the panel grid and back: the label and the command carry the bar's value again.
        main.getBleController().setBuffer(new byte[8]);
        leaveAndReturn();
        assertEquals("70", ((TextView) main.findViewById(ViewIds.fragment_gel_mode_pwr_text)).getText().toString());
        assertArrayEquals(ColorCommands.buildRoscoGelCommand((byte) 3, rosco.getX(), rosco.getY(), (byte) 70),
                main.getBleController().getBuffer());
        series = main.findViewById(ViewIds.fragment_gel_mode_spinner);
        power = main.findViewById(ViewIds.fragment_gel_mode_pwr_bar);

        // Switching the spinner to position 1 loads the secondary series and clears the selection
        // to -1.
        series.setSelection(1);
        idle();
        assertEquals(GelPresets.getSecondaryGels(), gel.getAdapter().data);
        assertEquals(-1, gel.getAdapter().getSelectedPosition());
        // No swatch of the new series is chosen yet, so the power bar sends no gel's x/y.
        power.setProgress(71);
        assertArrayEquals(ColorCommands.buildLeeGelCommand((byte) -1, 0f, 0f, (byte) 71), main.getBleController().getBuffer());
        // The bar goes back to 70 so the next tap sends power 70.
        power.setProgress(70);
        idle();
        // Tapping swatch 2 of the secondary series sends code 6 (54) with that gel's x and y.
        tap(2);
        GelPresets.ColorGelData lee = GelPresets.getSecondaryGels().get(2);
        buffer = main.getBleController().getBuffer();
        assertEquals(54, buffer[0]);
        assertArrayEquals(ColorCommands.buildLeeGelCommand((byte) 2, lee.getX(), lee.getY(), (byte) 70), buffer);

        // Leave and come back through the effect screen, which saves its own state and sends code 8.
        main.onBackPressed();
        idle();
        open(ViewIds.fragment_lobby_mode_effect);
        main.onBackPressed();
        idle();
        gel = open(ViewIds.fragment_lobby_mode_gel);
        series = main.findViewById(ViewIds.fragment_gel_mode_spinner);
        power = main.findViewById(ViewIds.fragment_gel_mode_pwr_bar);
        // Series 1, swatch 2, power 70 and its label all come back, and the Lee command is sent
        // again.
        assertEquals(1, series.getSelectedItemPosition());
        assertEquals(GelPresets.getSecondaryGels(), gel.getAdapter().data);
        assertEquals(2, gel.getAdapter().getSelectedPosition());
        assertEquals(70, power.getProgress());
        assertEquals("70", ((TextView) main.findViewById(ViewIds.fragment_gel_mode_pwr_text)).getText().toString());
        assertArrayEquals(ColorCommands.buildLeeGelCommand((byte) 2, lee.getX(), lee.getY(), (byte) 70),
                main.getBleController().getBuffer());
    }
}
