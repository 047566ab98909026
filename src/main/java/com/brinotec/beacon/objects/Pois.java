/*
 * Describes one matched beacon by UUID, major and minor, with the sightings behind it. It is
 * Serializable because a list of these travels in the ACTION_DETECT broadcast, where hosts read
 * the first sighting's RSSI.
 */
package com.brinotec.beacon.objects;

import java.io.Serializable;
import java.util.List;

/**
 * A point of interest: a beacon that matched a filter, with its scan results.
 */
public class Pois implements Serializable {
    private String serviceUUID;
    private int majorId;
    private int minorId;
    private List<ScanResult> scanResult;

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public int getMajorId() {
        return majorId;
    }

    public void setMajorId(int majorId) {
        this.majorId = majorId;
    }

    public int getMinorId() {
        return minorId;
    }

    public void setMinorId(int minorId) {
        this.minorId = minorId;
    }

    public List<ScanResult> getScanResult() {
        return scanResult;
    }

    public void setScanResult(List<ScanResult> scanResult) {
        this.scanResult = scanResult;
    }

    /**
     * The list starts out null, so setScanResult must come first; otherwise this throws
     * NullPointerException.
     */
    public void addScanResult(ScanResult result) {
        scanResult.add(result);
    }
}
