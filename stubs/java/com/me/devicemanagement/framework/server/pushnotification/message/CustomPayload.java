// Stand-in for the host's push payload: the notification type, module id, nType and summary shown in the mobile app.
package com.me.devicemanagement.framework.server.pushnotification.message;

import java.util.Map;

import org.json.JSONObject;

public class CustomPayload {

    public enum NotificationType { WARNING }

    private final JSONObject payload;

    private CustomPayload(JSONObject payload) {
        this.payload = payload;
    }

    /** The payload as the push service would receive it. */
    @Override
    public String toString() {
        return payload.toString();
    }

    public static class Builder {
        private final JSONObject payload = new JSONObject();

        public Builder(NotificationType notificationType) {
            payload.put("type", notificationType.name());
        }

        public Builder withModuleId(int moduleId) {
            payload.put("moduleId", moduleId);
            return this;
        }

        public Builder withNType(String nType) {
            payload.put("nType", nType);
            return this;
        }

        public Builder withSummary(Map summary) {
            payload.put("summary", summary);
            return this;
        }

        public CustomPayload build() {
            return new CustomPayload(new JSONObject(payload.toString()));
        }
    }
}
