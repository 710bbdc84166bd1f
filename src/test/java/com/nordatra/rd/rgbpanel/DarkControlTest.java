/*
 * Follows the dark control screen from the options menu. It checks how its buttons and panel
 * clicks change the BleConnection write-flag map, that sw1 on the screen makes the service ready,
 * and the frame the stream then writes. The grid selection made beforehand decides which slots
 * carry a command.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothGatt;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import java.util.HashMap;
import org.junit.Test;

/** The dark control screen and what the stream sends for dark panels. */
public class DarkControlTest extends BlePanelTestCase {
    @Test
    public void darkScreenSelectsPanelsAndStreamBlacksThemOut() throws Exception {
        // Panels 0 and 1 are selected in the controller grid, red is set to 10 on the RGB screen,
        // and panel 2 is then clicked in the reopened grid.
        BluetoothGatt gatt = connectFromRgbScreen(advert("98:02:D8:21:00:03", null, "Panel C", new byte[] {1, 3, 2, 5}, -40));
        RecyclerView panels = main.findViewById(ViewIds.fragment_ble_controller_recycler);
        main.findViewById(ViewIds.fragment_ble_controller_sw1).performClick();
        panel(panels, 0).performClick();
        panel(panels, 1).performClick();
        main.onBackPressed();
        idle();
        ((SeekBar) main.findViewById(ViewIds.fragment_rgb_mode_r_bar)).setProgress(10);
        panels = openGrid();
        panel(panels, 2).performClick();

        BleConnection ble = main.getBleController();
        // The map is kept and read again after each click, so the assertions see the changes the
        // dark screen makes to it.
        HashMap<Integer, Boolean> dark = ble.getWriteFlags();
        main.onOptionsItemSelected(main.getMenu().findItem(R.id.action_dark));
        idle();
        panels = main.findViewById(ViewIds.fragment_dark_controller_recycler);
        // The dark screen lists 16 panels, and key 16 is already true when it opens.
        assertEquals(16, panels.getAdapter().getItemCount());
        assertEquals(Boolean.TRUE, dark.get(16));
        // Cancel select sets every flag to false, select sets every flag to true, and clicking
        // positions 1 and 2 turns key 2 to false while key 1 stays true.
        main.findViewById(ViewIds.fragment_dark_controller_btn_cancel_select).performClick();
        assertFalse(dark.containsValue(true));
        main.findViewById(ViewIds.fragment_dark_controller_btn_select).performClick();
        assertFalse(dark.containsValue(false));
        panel(panels, 1).performClick();
        panel(panels, 2).performClick();
        assertEquals(Boolean.FALSE, dark.get(2));
        assertEquals(Boolean.TRUE, dark.get(1));
        // The service is not ready until sw1 on the dark screen is clicked.
        assertFalse(ble.isServiceReady());
        main.findViewById(ViewIds.fragment_dark_controller_sw1).performClick();
        assertTrue(ble.isServiceReady());

        // panel 1 dark: code-1 black; panel 2 lit: its command; panel 3 selected without a command: 0xFF
        byte[] expected = new byte[128];
        System.arraycopy(new byte[] {49, 0, 0, 0, 0, 0, 0, 0, 49, 10, 0, 0, 0, 0, 0, 0, -1}, 0, expected, 0, 17);
        assertArrayEquals(expected, awaitWrite(gatt, expected));
    }
}
