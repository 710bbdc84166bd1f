package com.nordatra.rd.rgbpanel.ble;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

/**
 * One scanned panel: the scan result and the panel info read from its advertisement.
 */
public final class BleDevice {
    /**
     * Name, group, panel number and version advertised by the panel; what the record lacks is
     * null.
     */
    public static final class BleDeviceInfo {
        private String name;
        private Byte groupId;
        private Byte panelNumber;
        private String version;

        public final String getName() {
            return name;
        }

        public final Byte getGroupId() {
            return groupId;
        }

        public final Byte getPanelNumber() {
            return panelNumber;
        }

        public final String getVersion() {
            return version;
        }
    }

    private final ScanResult scanResult;
    private final BleDeviceInfo deviceInfo = new BleDeviceInfo();

    public BleDevice(ScanResult scanResult) {
        this.scanResult = scanResult;
        ScanRecord record = scanResult.getScanRecord();
        deviceInfo.name = record != null ? record.getDeviceName() : null;
        if (deviceInfo.name == null) {
            deviceInfo.name = scanResult.getDevice().getName();
        }
        // The first manufacturer entry holds group id, panel number and version major.minor.
        SparseArray<byte[]> data = record != null ? record.getManufacturerSpecificData() : null;
        byte[] info = data != null && data.size() > 0 ? data.valueAt(0) : null;
        if (info == null) {
            return;
        }
        if (info.length > 0) {
            deviceInfo.groupId = info[0];
        }
        if (info.length > 1) {
            deviceInfo.panelNumber = info[1];
        }
        if (info.length > 3) {
            deviceInfo.version = info[2] + "." + info[3];
        }
    }

    public final ScanResult getScanResult() {
        return scanResult;
    }

    public final BleDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
