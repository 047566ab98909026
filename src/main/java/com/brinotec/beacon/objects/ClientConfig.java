package com.brinotec.beacon.objects;

import java.util.List;

/**
 * The configuration that the backend hands out for an app id.
 */
public class ClientConfig {
    private String messageUrl;
    private long messagingIntervalMilliseconds;
    private List<BeaconFilter> beaconFilter;

    public String getMessageUrl() {
        return messageUrl;
    }

    public long getMessagingIntervalMilliseconds() {
        return messagingIntervalMilliseconds;
    }

    public List<BeaconFilter> getBeaconFilter() {
        return beaconFilter;
    }
}
