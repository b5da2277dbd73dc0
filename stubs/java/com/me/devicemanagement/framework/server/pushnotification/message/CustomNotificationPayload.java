// Stand-in for the host's push notification: a title, a message and a custom payload.
package com.me.devicemanagement.framework.server.pushnotification.message;

import org.json.JSONObject;

public class CustomNotificationPayload {

    private final JSONObject notification;

    private CustomNotificationPayload(JSONObject notification) {
        this.notification = notification;
    }

    /** The notification as the push service would receive it. */
    @Override
    public String toString() {
        return notification.toString();
    }

    public static class Builder {
        private final JSONObject notification = new JSONObject();

        public Builder withTitle(String title) {
            notification.put("title", title);
            return this;
        }

        public Builder withMessage(String message) {
            notification.put("message", message);
            return this;
        }

        public Builder withPayload(CustomPayload payload) {
            notification.put("payload", new JSONObject(payload.toString()));
            return this;
        }

        public CustomNotificationPayload build() {
            return new CustomNotificationPayload(new JSONObject(notification.toString()));
        }
    }
}
