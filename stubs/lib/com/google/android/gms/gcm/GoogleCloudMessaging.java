// Stand-in for Play services GCM: registration hands out a made-up id per sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Unlike Play services, register makes no network call; ids are local UUIDs.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final String installation = UUID.randomUUID().toString();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        return UUID.nameUUIDFromBytes((installation + String.join(",", senderIds)).getBytes("UTF-8")).toString();
    }
}
