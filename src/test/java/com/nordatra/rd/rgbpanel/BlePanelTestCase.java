package com.nordatra.rd.rgbpanel;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Plays the panel side: advertisements, the scanner's list, discovery, and what the stream writes. */
public abstract class BlePanelTestCase extends AppTestCase {

    /** An advertisement: optional local name and manufacturer data (group, panel, major, minor). */
    static ScanResult advert(String address, String deviceName, String recordName, byte[] maker, int rssi) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(2); raw.write(0x01); raw.write(0x06);
        if (recordName != null) {
            raw.write(recordName.length() + 1); raw.write(0x09);
            raw.write(recordName.getBytes(), 0, recordName.length());
        }
        if (maker != null) {
            raw.write(maker.length + 3); raw.write(0xFF); raw.write(0x59); raw.write(0x00);
            raw.write(maker, 0, maker.length);
        }
        try {
            ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                    .invoke(null, (Object) raw.toByteArray());
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName(deviceName);
            return new ScanResult(device, record, rssi, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }


    /** A panel of the grid, once the grid has laid it out. */
    static View panel(RecyclerView panels, int position) {
        idle();
        return panels.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The panels advertise, the grid's connect button opens the scanner, which lists them. */
    RecyclerView openScanner(ScanResult... panels) {
        for (ScanResult panel : panels) {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(panel);
        }
        openGrid();
        main.findViewById(ViewIds.fragment_ble_controller_btn1).performClick();
        idle();
        return main.findViewById(ViewIds.fragment_ble_scanner_recycler);
    }

    /** A finger tap on a row of the scanner list. */
    static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Scans for the panel, taps it and lets it report its service: the stream can now write. */
    BluetoothGatt connect(ScanResult panel) {
        RecyclerView list = openScanner(panel);
        tap(list, list.getChildAt(0));
        BleConnection ble = main.getBleController();
        BluetoothGatt gatt = ble.getGatt();
        BluetoothGattService service = new BluetoothGattService(ble.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(ble.getCharacteristicUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        return gatt;
    }

    /** From the RGB screen: connects the panel and lets it report its service; the grid is shown. */
    BluetoothGatt connectFromRgbScreen(ScanResult panel) {
        main.findViewById(ViewIds.fragment_lobby_mode_rgb).performClick();
        idle();
        BluetoothGatt gatt = connect(panel);
        gatt.discoverServices();
        idle();
        return gatt;
    }

    /** Waits (at most 10 s) for the command stream to write the expected payload, and returns the last write. */
    static byte[] awaitWrite(BluetoothGatt gatt, byte[] expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        byte[] last = shadowOf(gatt).getLatestWrittenBytes();
        while (!Arrays.equals(expected, last) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            last = shadowOf(gatt).getLatestWrittenBytes();
        }
        return last;
    }

    /** All texts shown under a view, each followed by '|'. */
    static String joined(View view) {
        StringBuilder out = new StringBuilder();
        for (String text : texts(view)) out.append(text).append('|');
        return out.toString();
    }
}
