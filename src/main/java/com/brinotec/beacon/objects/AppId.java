package com.brinotec.beacon.objects;

import java.nio.charset.StandardCharsets;

import retrofit.mime.TypedByteArray;

/**
 * The body of the configuration request. The caller composes the whole JSON text, so it is sent as
 * it is, not wrapped in another JSON object.
 */
public class AppId extends TypedByteArray {

    public AppId(String json) {
        super("application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
