package com.brinotec.beacon.objects;

/**
 * One filter of the configuration: a beacon matches when its proximity UUID and major are these.
 */
public class BeaconFilter {
    private String serviceUUID;
    private Integer majorId;

    public String getServiceUUID() {
        return serviceUUID;
    }

    public Integer getMajorId() {
        return majorId;
    }
}
