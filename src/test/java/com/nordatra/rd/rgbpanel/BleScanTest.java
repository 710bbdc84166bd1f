/*
 * Checks the scanner screen against Robolectric's shadow LE scanner. It covers which advertised
 * devices are listed and what each row shows. It checks that tapping a row connects GATT to that
 * device with the connection's own callback behind a connecting dialog, and that a rescan empties
 * the list so a stale row view connects nothing.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.nordatra.ios.ui.LoadingDialog;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The scanner lists only the maker's panels, and a tap connects. */
public class BleScanTest extends BlePanelTestCase {
    @Test
    public void scannerListsOnlyPanelsAndATapConnects() {
        ScanResult byAddress = advert("98:02:D8:21:00:01", null, "Panel A", new byte[] {1, 3, 2, 5}, -40);
        ScanResult byName = advert("11:22:33:44:55:66", "DS 811 demo", null, new byte[] {7, 9, 1, 0}, -71);
        ScanResult other = advert("98:02:D8:31:00:01", "Speaker", null, new byte[] {1, 1, 1, 1}, -30);
        RecyclerView list = openScanner(byAddress, byName, other);

        assertEquals(2, list.getAdapter().getItemCount());
        // Row order is not fixed, so both rows are joined and searched. Each row reads name,
        // group, address, version as major.minor from manufacturer bytes 2 and 3, and RSSI.
        String rows = joined(list.getChildAt(0)) + joined(list.getChildAt(1));
        assertTrue(rows, rows.contains("Panel A|Group ID: #1|98:02:D8:21:00:01|Version: 2.5|-40 dBm|"));
        assertTrue(rows, rows.contains("DS 811 demo|Group ID: #7|11:22:33:44:55:66|Version: 1.0|-71 dBm|"));

        // Picks the row showing Panel A, whichever position it landed in.
        int row = joined(list.getChildAt(0)).startsWith("Panel A") ? 0 : 1;
        tap(list, list.getChildAt(row));
        BleConnection ble = main.getBleController();
        // The connection keeps the very ScanResult of the tapped row, and the GATT's callback is
        // the one the connection owns.
        assertSame(byAddress, ble.getDevice().getScanResult());
        BluetoothGatt gatt = ble.getGatt();
        assertEquals("98:02:D8:21:00:01", gatt.getDevice().getAddress());
        assertSame(ble.getCallback(), shadowOf(gatt).getGattCallback());
        LoadingDialog connecting = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        assertEquals("Bluetooth|Connecting...|", joined(connecting.getWindow().getDecorView()));
    }

    @Test
    public void rescanEmptiesTheListAndARowTappedBeforeItRedrawsConnectsNothing() {
        RecyclerView list = openScanner(advert("98:02:D8:21:00:01", null, "Panel A", new byte[] {1, 3, 2, 5}, -40));
        View row = list.getChildAt(0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the scan ends
        Set<ScanResult> heard = ReflectionHelpers.getField(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
        heard.clear(); // the panel has stopped advertising
        main.findViewById(ViewIds.fragment_ble_scanner_btn).performClick();
        // The row view captured before the rescan is tapped after the list was emptied, so no GATT
        // connection may start.
        tap(list, row);
        assertNull(main.getBleController().getGatt());
        assertEquals(0, list.getChildCount());
    }
}
