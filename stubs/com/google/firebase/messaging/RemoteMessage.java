/*
 * Stand-in for firebase-messaging's RemoteMessage: the real one is built from what Google's servers
 * deliver, which can't be had here. This one is built from its data, priority and notification part.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    public static final int PRIORITY_HIGH = 1;

    private final Map<String, String> data;
    private final int priority;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, int priority, Notification notification) {
        this.data = data;
        this.priority = priority;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public int getPriority() {
        return priority;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;
        private final String channelId;

        public Notification(String title, String body, String channelId) {
            this.title = title;
            this.body = body;
            this.channelId = channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getChannelId() {
            return channelId;
        }
    }
}
