/*
 * Checks two rules without starting the app. BleDevice fills each info field only when the scan
 * record carries enough bytes, and takes the device's own name when the record has none.
 * BleConnection.writeBytes sends at most one write until the pending flag is cleared, and drops
 * writes that have no characteristic or no GATT handle.
 */
package com.nordatra.rd.rgbpanel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import com.nordatra.rd.rgbpanel.ble.BleConnection;
import com.nordatra.rd.rgbpanel.ble.BleDevice;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the BLE jobs rest on: reading a scan record, and one write at a time. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    @Test
    public void scanRecordGivesWhatItHoldsAndNullForTheRest() {
        // The record name wins over the device name, and with no manufacturer data all three
        // numeric fields stay null.
        BleDevice.BleDeviceInfo none = new BleDevice(
                BlePanelTestCase.advert("98:02:D8:21:00:01", "Device", "Record", null, -50)).getDeviceInfo();
        assertEquals("Record", none.getName());
        assertNull(none.getGroupId());
        assertNull(none.getPanelNumber());
        assertNull(none.getVersion());

        // Three data bytes: group and panel are read, but the version needs a fourth byte, so it
        // stays null; with no record name the device name is used.
        BleDevice.BleDeviceInfo shortData = new BleDevice(
                BlePanelTestCase.advert("98:02:D8:21:00:02", "Device", null, new byte[] {4, 7, 1}, -50)).getDeviceInfo();
        assertEquals("Device", shortData.getName());
        assertEquals(Byte.valueOf((byte) 4), shortData.getGroupId());
        assertEquals(Byte.valueOf((byte) 7), shortData.getPanelNumber());
        assertNull(shortData.getVersion());

        // A scan result with no record at all takes its name from the device and reads no data.
        ScanResult bare = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("98:02:D8:21:00:03"), null, -50, 0);
        shadowOf(bare.getDevice()).setName("Bare");
        BleDevice.BleDeviceInfo noRecord = new BleDevice(bare).getDeviceInfo();
        assertEquals("Bare", noRecord.getName());
        assertNull(noRecord.getGroupId());
    }

    @Test
    public void writeBytesDropsWritesWithoutCharacteristicOrWhilePending() {
        BleConnection ble = new BleConnection();
        // A Robolectric GATT handle whose shadow records each write, so the test can see what
        // writeBytes sent.
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("98:02:D8:21:00:01")
                .connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {});
        ble.setGatt(gatt);
        // No characteristic is set yet, so the write is dropped and nothing is marked pending.
        ble.writeBytes(new byte[] {1});
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertFalse(ble.isWritePending());

        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        ble.setCharacteristic(characteristic);
        ble.writeBytes(new byte[] {2});
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(ble.isWritePending());
        // Dropped because the write of {2} is still pending, so the last written bytes stay {2}.
        ble.writeBytes(new byte[] {3});
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());

        // Once the pending flag is cleared, the next write goes out.
        ble.setWritePending(false);
        ble.writeBytes(new byte[] {4});
        assertArrayEquals(new byte[] {4}, shadowOf(gatt).getLatestWrittenBytes());

        // A write that cannot start, here with no GATT handle yet, leaves nothing pending.
        BleConnection unconnected = new BleConnection();
        unconnected.setCharacteristic(characteristic);
        unconnected.writeBytes(new byte[] {5});
        assertFalse(unconnected.isWritePending());
    }
}
