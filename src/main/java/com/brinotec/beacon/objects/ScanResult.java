/*
 * Holds one sighting's RSSI and time stamp text; it is Serializable because it travels inside
 * Pois.
 */
package com.brinotec.beacon.objects;

import java.io.Serializable;

/**
 * One sighting of a POI.
 */
public class ScanResult implements Serializable {
    private int rssi;
    private String timeStamp;

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
