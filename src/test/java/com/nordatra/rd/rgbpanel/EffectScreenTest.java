/*
 * Exercises the effect screen through its list, speed bar and power bar. After each step it checks
 * the command held in BleConnection's buffer against ColorCommands.fromEffect. A tap on the chosen
 * effect pauses or resumes it. Bar values survive a visit to the panel grid, and the selection and
 * bars survive a return to the lobby.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.nordatra.rd.rgbpanel.ble.ColorCommands;
import com.nordatra.rd.rgbpanel.fragment.EffectModeFragment;
import org.junit.Test;

/** The effect screen's tap, pause and resume, bars and saved state. */
public class EffectScreenTest extends AppTestCase {
    /**
     * Opening from the lobby and running the looper leaves the effect screen as the current
     * fragment.
     */
    private EffectModeFragment open() {
        main.findViewById(ViewIds.fragment_lobby_mode_effect).performClick();
        idle();
        return (EffectModeFragment) main.getCurrentFragment();
    }

    private void tap(int position) {
        RecyclerView list = main.findViewById(ViewIds.fragment_effect_mode_recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Byte 0 must be 56 ('8'), and the whole buffer must equal the effect command for these three
     * values.
     */
    private void assertSent(int effect, int speed, int power) {
        byte[] buffer = main.getBleController().getBuffer();
        assertEquals(56, buffer[0]);
        assertArrayEquals(ColorCommands.fromEffect((byte) effect, (byte) speed, (byte) power), buffer);
    }

    @Test
    public void tapPausesResumesAndComesBack() {
        EffectModeFragment effect = open();
        SeekBar speed = main.findViewById(ViewIds.fragment_effect_mode_spd_bar);
        // Opening alone already sends index 0, speed 50 and power 100, the EFFECT defaults of
        // ConfigStore.
        assertSent(0, 50, 100);

        // The first tap selects effect 2. A second tap on it sets the speed bar and the sent speed
        // to 0, and a third tap restores speed 50.
        tap(2);
        assertSent(2, 50, 100);
        tap(2);
        assertEquals(0, speed.getProgress());
        assertTrue(effect.getAdapter().isShowSelected());
        assertSent(2, 0, 100);
        tap(2);
        assertEquals(50, speed.getProgress());
        assertSent(2, 50, 100);

        speed.setProgress(30);
        ((SeekBar) main.findViewById(ViewIds.fragment_effect_mode_pwr_bar)).setProgress(80);
        assertSent(2, 30, 80);

        // To the panel grid and back: the labels and the command carry the bars' values again.
        main.getBleController().setBuffer(new byte[8]);
        leaveAndReturn();
        assertEquals("30", ((TextView) main.findViewById(ViewIds.fragment_effect_mode_spd_text)).getText().toString());
        assertEquals("80", ((TextView) main.findViewById(ViewIds.fragment_effect_mode_pwr_text)).getText().toString());
        assertSent(2, 30, 80);

        // Back to the lobby and reopening restores selection 2 and bars 30 and 80 from saved
        // state, and sends them again.
        main.onBackPressed();
        idle();
        main.getBleController().setBuffer(new byte[8]);
        effect = open();
        assertEquals(2, effect.getAdapter().getSelectedPosition());
        assertEquals(30, ((SeekBar) main.findViewById(ViewIds.fragment_effect_mode_spd_bar)).getProgress());
        assertEquals(80, ((SeekBar) main.findViewById(ViewIds.fragment_effect_mode_pwr_bar)).getProgress());
        assertSent(2, 30, 80);
    }
}
