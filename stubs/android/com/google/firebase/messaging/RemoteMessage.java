// Stand-in for Firebase Cloud Messaging's RemoteMessage, one push message with its data payload.
// Firebase's push service runs on a phone and on Google's servers and cannot be had here, so a
// test or run builds the message from the data it would carry.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
