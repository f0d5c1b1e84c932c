/*
 * Stand-in for Firebase's RemoteMessage: a push message with its sender and notification body.
 * It has a public constructor, as here nothing but a test or the service's start intent makes them.
 */
package com.google.firebase.messaging;

public final class RemoteMessage {

    /** The notification part of a message. */
    public static final class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Notification notification;

    /** @param body the notification body, or null for a message without notification part */
    public RemoteMessage(String from, String body) {
        this.from = from;
        this.notification = body != null ? new Notification(body) : null;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }
}
