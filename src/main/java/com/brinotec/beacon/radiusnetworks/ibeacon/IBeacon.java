package com.brinotec.beacon.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothDevice;

/**
 * An iBeacon advertisement read out of a raw BLE scan record. The record is a run of AD
 * structures, each a length byte followed by that many bytes: a type byte and its data. An iBeacon
 * is a manufacturer-specific structure (type 0xFF) with company id 0x004C (little-endian 4C 00),
 * then 02 15, a 16-byte proximity UUID, a big-endian major, a big-endian minor and one signed byte
 * of measured power.
 */
public class IBeacon {
    private static final int MANUFACTURER_SPECIFIC_DATA = 0xFF;
    /** Type, company id, 02 15, UUID, major, minor and measured power. */
    private static final int IBEACON_LENGTH = 26;

    private String proximityUuid;
    private int major;
    private int minor;
    private int rssi;

    private IBeacon() {
    }

    /**
     * Returns the iBeacon in the scan record, or null when the record holds none.
     */
    public static IBeacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
        if (scanRecord == null) {
            return null;
        }
        int start = 0;
        while (start < scanRecord.length) {
            int length = scanRecord[start] & 0xFF;
            if (length == 0 || start + 1 + length > scanRecord.length) {
                return null;
            }
            int data = start + 2;
            if (length >= IBEACON_LENGTH
                    && (scanRecord[start + 1] & 0xFF) == MANUFACTURER_SPECIFIC_DATA
                    && scanRecord[data] == 0x4C && scanRecord[data + 1] == 0x00
                    && scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
                IBeacon iBeacon = new IBeacon();
                iBeacon.proximityUuid = uuid(scanRecord, data + 4);
                iBeacon.major = unsignedShort(scanRecord, data + 20);
                iBeacon.minor = unsignedShort(scanRecord, data + 22);
                iBeacon.rssi = rssi;
                return iBeacon;
            }
            start += 1 + length;
        }
        return null;
    }

    /** Sixteen bytes as hex in the 8-4-4-4-12 form. */
    private static String uuid(byte[] bytes, int offset) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            sb.append(String.format("%02x", bytes[offset + i] & 0xFF));
        }
        return sb.toString();
    }

    private static int unsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }
}
