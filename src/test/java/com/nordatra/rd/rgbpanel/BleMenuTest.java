/*
 * Drives the BLE menu end to end. With Bluetooth off, the menu asks for it to be enabled; once it
 * is, a 16-panel grid opens, and the grid's switch turns on multi-panel mode and reveals the
 * config menu items. Panel clicks select panels and long clicks lock them, and a later RGB change
 * is then stored only for the selected, unlocked panel.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import com.nordatra.rd.rgbpanel.fragment.BleControllerFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The BLE menu, the 16-panel grid and multi-panel mode. */
public class BleMenuTest extends BlePanelTestCase {
    @Test
    public void bleMenuAsksForBluetoothThenOpensGridWhoseSwitchDrivesPerPanelPayloads() {
        main.findViewById(ViewIds.fragment_lobby_mode_rgb).performClick();
        idle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.onOptionsItemSelected(main.getMenu().findItem(R.id.action_ble));
        // The menu starts the enable request for a result instead of opening the grid; receiving
        // RESULT_OK with the adapter now on is what opens it.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BleControllerFragment);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BleControllerFragment);
        RecyclerView panels = main.findViewById(ViewIds.fragment_ble_controller_recycler);
        assertEquals(16, panels.getAdapter().getItemCount());

        BleConnection ble = main.getBleController();
        int[] items = {R.id.action_save_config, R.id.action_load_config, R.id.action_dark};
        for (int id : items) assertFalse(main.getMenu().findItem(id).isVisible());
        main.findViewById(ViewIds.fragment_ble_controller_sw1).performClick();
        assertTrue(ble.isNotifyEnabled());
        for (int id : items) assertTrue(main.getMenu().findItem(id).isVisible());
        // The assertions expect grid position p to set flags under key p+1: clicks on positions 0
        // and 1 select panels 1 and 2, and a long click on position 2, whose panel was never
        // selected, leaves its lock flag unset.
        panel(panels, 0).performClick();
        panel(panels, 1).performClick();
        panel(panels, 1).performLongClick();
        panel(panels, 2).performLongClick();
        assertEquals(Boolean.TRUE, ble.getSensorFlags().get(1));
        assertEquals(Boolean.TRUE, ble.getSensorFlags().get(2));
        assertEquals(Boolean.TRUE, ble.getAckFlags().get(2));
        assertNull(ble.getAckFlags().get(3));

        main.onBackPressed();
        idle();
        ((SeekBar) main.findViewById(ViewIds.fragment_rgb_mode_r_bar)).setProgress(200);
        // Panel 1 gets the RGB command with red 200, while locked panel 2 and unselected panel 3
        // get nothing.
        assertArrayEquals(new byte[] {49, (byte) 200, 0, 0, 0, 0, 0, 0}, ble.getPayloads().get(1));
        assertEquals("RGB", ble.getNames().get(1));
        assertNull(ble.getPayloads().get(2));
        assertNull(ble.getPayloads().get(3));
    }
}
