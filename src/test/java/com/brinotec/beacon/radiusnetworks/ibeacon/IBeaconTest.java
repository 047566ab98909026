/*
 * Checks IBeacon.fromScanData on a hand-built record. Flags followed by the iBeacon structure give
 * a lowercase UUID, an unsigned major and minor and the passed RSSI. A foreign company id, a
 * truncated record or a zero length byte give null.
 */
package com.brinotec.beacon.radiusnetworks.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IBeaconTest {

    /** Flags, then the iBeacon structure: UUID e2c56db5-dffb-48d2-b060-d0f5a71096e0, major 40000, minor 65535, power -59. */
    static final byte[] RECORD = {
            0x02, 0x01, 0x06,
            0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
            (byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
            (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
            (byte) 0x9C, 0x40, (byte) 0xFF, (byte) 0xFF, (byte) 0xC5};

    @Test
    public void readsAnIBeaconAfterOtherStructures() {
        IBeacon iBeacon = IBeacon.fromScanData(RECORD, -63, null);
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", iBeacon.getProximityUuid());
        assertEquals(40000, iBeacon.getMajor());
        // FF FF read unsigned gives 65535, not -1.
        assertEquals(65535, iBeacon.getMinor());
        assertEquals(-63, iBeacon.getRssi());
    }

    @Test
    public void otherRecordsGiveNull() {
        byte[] otherCompany = RECORD.clone();
        // Index 5 holds the low company-id byte, 0x4C, so changing it makes the record no iBeacon.
        otherCompany[5] = 0x59;
        assertNull(IBeacon.fromScanData(otherCompany, -63, null));
        byte[] cut = java.util.Arrays.copyOf(RECORD, 20);
        // 20 bytes cannot hold the structure: 3 + 1 + 26 is 30, which is past the end, so the
        // result is null.
        assertNull(IBeacon.fromScanData(cut, -63, null));
        // A zero length byte after the flags structure stops parsing with null.
        assertNull(IBeacon.fromScanData(new byte[] {0x02, 0x01, 0x06, 0x00}, -63, null));
    }
}
