/* Stand-in for Firebase's RemoteMessage: a push message; getData() holds its data keys and values. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    /** The message carried in an intent's extras; keys the real SDK reserves (from, google.*, gcm.*, ...) are not data. */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null || key.equals("from") || key.equals("message_type") || key.equals("collapse_key")
                    || key.startsWith("google.") || key.startsWith("gcm.")) {
                continue;
            }
            map.put(key, String.valueOf(value));
        }
        data = Collections.unmodifiableMap(map);
    }

    public Map<String, String> getData() {
        return data;
    }
}
