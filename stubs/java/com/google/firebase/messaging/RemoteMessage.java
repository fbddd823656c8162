// Stand-in for Firebase's RemoteMessage (push service, not served in this era): only the members the app calls, with a public constructor to make a push.
package com.google.firebase.messaging;

/**
 * A push message: its sender and, unless it is a data-only push (notification null), its
 * notification title and body.
 */
public class RemoteMessage {

    private final String from;
    private final Notification notification;

    public RemoteMessage(String from, Notification notification) {
        this.from = from;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
