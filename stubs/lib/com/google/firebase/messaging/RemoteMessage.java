// Stand-in for Firebase Messaging: a push message read from the extras of a MESSAGING_EVENT intent ("gcm.notification.*" keys and data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Firebase also leaves from, message_type and collapse_key out of the data; this stub
            // keeps them when they are strings.
            if (!key.startsWith("gcm.") && !key.startsWith("google.") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification();
            }
        }
        return null;
    }

    public class Notification {

        public String getTitle() {
            return extras.getString(NOTIFICATION_PREFIX + "title");
        }

        public String getBody() {
            return extras.getString(NOTIFICATION_PREFIX + "body");
        }
    }
}
