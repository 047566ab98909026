/*
 * Pairs a push token with the user's unique id; the tests find the token kept under that id.
 */
package com.brinotec.beacon.objects;

/**
 * The push notification token of a user.
 */
public class NotificationRequest {
    private String pushNotifToken;
    private String uniqueId;

    public void setPushNotifToken(String pushNotifToken) {
        this.pushNotifToken = pushNotifToken;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
