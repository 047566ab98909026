/*
 * Carries one upload: the device's unique id, its Wi-Fi state and address, position, platform and
 * version strings, and the matched POIs. It has setters and no getters. The tests read lat, lon,
 * pois and uniqueId back from the uploaded JSON under these same names, so renaming a field
 * changes what is sent.
 */
package com.brinotec.beacon.objects;

import java.util.List;

/**
 * The device's context and the collected POIs, uploaded on each timer tick.
 */
public class BeaconData {
    private String uniqueId;
    private boolean connectedToWifi;
    private String wifiSsid;
    private String ipAddress;
    /**
     * The scan test expects the last fix with the smaller accuracy value: a network fix at 12
     * beats a GPS fix at 50, which gives lat 41.5 and lon 29.5.
     */
    private double lat;
    private double lon;
    private String platform;
    private String device;
    private String osVersion;
    private String sdkVersion;
    private List<Pois> pois;

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setConnectedToWifi(boolean connectedToWifi) {
        this.connectedToWifi = connectedToWifi;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setPois(List<Pois> pois) {
        this.pois = pois;
    }
}
