package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's received push message (not served here): the data map and the time the
 * push was sent.
 */
public class RemoteMessage {

    private final Map<String, String> data;
    private final long sentTime;

    public RemoteMessage(Map<String, String> data, long sentTime) {
        this.data = data;
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }
}
