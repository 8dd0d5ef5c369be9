// Stands in for Google's Firebase class com.google.firebase.messaging.RemoteMessage (no server, no Play services).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the target, data and notification are held; Firebase's RemoteMessage also has getFrom,
 * getMessageId and getSentTime, which are absent here.
 */
public class RemoteMessage {
    private final String to;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(String to, Map<String, String> data, Notification notification) {
        this.to = to;
        this.data = data;
        this.notification = notification;
    }

    public String getTo() {
        return to;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null when the message has no notification part. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Firebase's Notification also has getIcon and getSound; only these four fields exist here.
     */
    public static class Notification {
        private final String title, body, clickAction, tag;

        /** Stand-in only: the real class is filled from the received message. */
        public Notification(String title, String body, String clickAction, String tag) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
            this.tag = tag;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }

        public String getTag() {
            return tag;
        }
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();
        private Notification notification;

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        /** Stand-in only: the real builder cannot set a notification part. */
        public Builder setNotification(Notification notification) {
            this.notification = notification;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, new HashMap<>(data), notification);
        }
    }
}
