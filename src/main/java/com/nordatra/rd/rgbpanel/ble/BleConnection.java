/*
 * Holds the state of one Bluetooth GATT link: the gatt handle, the discovered service and
 * characteristic, the owning callback and device, setup flags, and several integer-keyed maps.
 * Other code fills these in through the setters and reads them back. The map getters return the
 * live maps themselves, so a caller that modifies one modifies this connection's state. Outgoing
 * bytes go through writeBytes, which starts at most one characteristic write at a time by guarding
 * it with the writePending flag.
 */
package com.nordatra.rd.rgbpanel.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import kotlin.jvm.internal.Intrinsics;

import com.nordatra.rd.rgbpanel.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public final class BleConnection {
    public final BleDevice getDevice() {
        return device;
    }

    public final void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public final void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public final void setService(BluetoothGattService service) {
        this.service = service;
    }

    public final void setCallback(MainActivity.GattCallback callback) {
        this.callback = callback;
    }

    public final void setDevice(BleDevice deviceData) {
        this.device = deviceData;
    }

    public final void setPackets(ArrayList<byte[]> packets) {
        this.packets = packets;
    }

    public final void setWritePending(boolean writePending) {
        this.writePending = writePending;
    }

    public final void setBuffer(byte[] buffer) {
        // The Kotlin intrinsic throws on a null argument, so buffer is never null.
        Intrinsics.checkNotNullParameter(buffer, "<set-?>");
        this.buffer = buffer;
    }

    public final BluetoothGatt getGatt() {
        return gatt;
    }

    public final void setServiceReady(boolean ready) {
        this.serviceReady = ready;
    }

    // Only one write is started at a time; the write callback clears the pending flag.
    public final synchronized void writeBytes(byte[] arr) {
        Intrinsics.checkNotNullParameter(arr, "bytes");
        if (!writePending && characteristic != null) {
            writePending = true;
            BluetoothGattCharacteristic discoveredService = characteristic;
            if (discoveredService != null) {
                // The default write type asks the device for a response, and Android reports
                // completion through the GATT callback.
                discoveredService.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            BluetoothGattCharacteristic characteristic = this.characteristic;
            if (characteristic != null) {
                // setValue stores the bytes on the characteristic object, and writeCharacteristic
                // then sends that stored value.
                characteristic.setValue(arr);
            }
            BluetoothGatt gatt = this.gatt;
            // A write that does not start gets no callback, so the flag is cleared here instead.
            if (gatt == null || !gatt.writeCharacteristic(this.characteristic)) {
                writePending = false;
            }
        }
    }

    public final MainActivity.GattCallback getCallback() {
        return callback;
    }

    public final void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public final BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public final void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public final BluetoothGattService getService() {
        return service;
    }

    private MainActivity.GattCallback callback;

    private BleDevice device;

    /**
     * These setup flags are volatile, so a value written on one thread is seen by reads on another
     * without locking.
     */
    private volatile boolean serviceReady;
    private volatile boolean notifyEnabled;
    private volatile boolean configured;
    /**
     * Only this map's reference is volatile; its contents are a plain HashMap with no locking.
     */
    private volatile HashMap<Integer, Boolean> sensorFlags = new HashMap<Integer, Boolean>();
    private HashMap<Integer, Boolean> ackFlags = new HashMap<Integer, Boolean>();

    private HashMap<Integer, Boolean> writeFlags = new HashMap<Integer, Boolean>();

    private HashMap<Integer, String> names = new HashMap<Integer, String>();

    private HashMap<Integer, byte[]> payloads = new HashMap<Integer, byte[]>();

    private HashMap<Integer, float[]> floatValues = new HashMap<Integer, float[]>();

    public final UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public final UUID getServiceUuid() {
        return serviceUuid;
    }

    /**
     * These fixed identifiers are handed out through getServiceUuid and getCharacteristicUuid.
     * Nothing in this class compares them with the stored service or characteristic.
     */
    private final UUID serviceUuid = UUID.fromString("00090000-f8ce-11e4-abf4-0002a5d5c51b");

    private final UUID characteristicUuid = UUID.fromString("80ba31a6-3e8e-45cc-92e3-031fa6a61144");


    private HashMap<String, BleDevice> devices = new HashMap();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattService service;

    private volatile boolean writePending;

    /**
     * Starts as eight zero bytes, the same length as the command frames that CommandCodes builds.
     */
    private byte[] buffer = new byte[8];

    /**
     * Null until setPackets is called.
     */
    private ArrayList<byte[]> packets;

    public final HashMap<String, BleDevice> getDevices() {
        return devices;
    }

    public final HashMap<Integer, byte[]> getPayloads() {
        return payloads;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final ArrayList<byte[]> getPackets() {
        return packets;
    }

    public final HashMap<Integer, String> getNames() {
        return names;
    }

    public final HashMap<Integer, float[]> getFloatValues() {
        return floatValues;
    }

    public final HashMap<Integer, Boolean> getWriteFlags() {
        return writeFlags;
    }

    public final HashMap<Integer, Boolean> getSensorFlags() {
        return sensorFlags;
    }

    public final HashMap<Integer, Boolean> getAckFlags() {
        return ackFlags;
    }

    public final boolean isWritePending() {
        return writePending;
    }


    public final boolean isReady() {
        // Checks only that the handle and characteristic are present; serviceReady, notifyEnabled
        // and configured are not part of this test.
        return (gatt != null && characteristic != null);
    }

    public final boolean isServiceReady() {
        return serviceReady;
    }

    public final boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public final boolean isConfigured() {
        return configured;
    }

}
