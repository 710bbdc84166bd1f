/*
 * Drives the RGB screen through the BlePanelTestCase helpers and compares the 128-byte frame
 * written to the panel's GATT with the expected one. It covers three cases in order: the single
 * connected panel, two panels selected in the grid, and the same grid after one panel is
 * long-clicked.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothGatt;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import org.junit.Test;

/** What MainActivity.CommandThread writes to the connected panel. */
public class CommandStreamTest extends BlePanelTestCase {
    @Test
    public void streamWritesBufferInPanelSlotOrSelectedUnlockedPanelsCommands() throws Exception {
        BluetoothGatt gatt = connectFromRgbScreen(advert("98:02:D8:21:00:03", null, "Panel C", new byte[] {1, 3, 2, 5}, -40));
        main.onBackPressed();
        idle();
        ((SeekBar) main.findViewById(ViewIds.fragment_rgb_mode_r_bar)).setProgress(10);
        byte[] single = new byte[128];
        // With no grid selection, the frame carries four bytes at offset 16: 0xB1, then the red
        // level 10.
        System.arraycopy(new byte[] {(byte) 0xB1, 10, 0, 0}, 0, single, 16, 4);
        assertArrayEquals(single, awaitWrite(gatt, single));

        RecyclerView panels = openGrid();
        // sw1 followed by clicks on positions 0 and 1 selects two panels. Each of the first two
        // 8-byte slots then holds a code-1 command: '1' (49), R 10, G 20.
        main.findViewById(ViewIds.fragment_ble_controller_sw1).performClick();
        panel(panels, 0).performClick();
        panel(panels, 1).performClick();
        main.onBackPressed();
        idle();
        ((SeekBar) main.findViewById(ViewIds.fragment_rgb_mode_g_bar)).setProgress(20);
        byte[] multi = new byte[128];
        System.arraycopy(new byte[] {49, 10, 20, 0, 0, 0, 0, 0, 49, 10, 20}, 0, multi, 0, 11);
        assertArrayEquals(multi, awaitWrite(gatt, multi));

        panels = openGrid();
        // After a long click on the second panel, only slot 0 keeps its command and slot 1 is all
        // zero.
        panel(panels, 1).performLongClick();
        main.onBackPressed();
        idle();
        byte[] locked = new byte[128];
        System.arraycopy(new byte[] {49, 10, 20}, 0, locked, 0, 3);
        assertArrayEquals(locked, awaitWrite(gatt, locked));
    }
}
