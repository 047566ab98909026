package com.brinotec.beacon.objects;

import java.io.Serializable;

/**
 * The campaign that the backend answers to an upload, broadcast as CAMPAIGN_DATA.
 */
public class BeaconResponse implements Serializable {
    private String title;
    private String body;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getUrl() {
        return url;
    }
}
