// Stand-in for the host's push sender: no push service here, so each notification and the users it is for are written to <server home>/outbox/push/.
package com.me.devicemanagement.framework.server.pushnotification;

import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PushNotificationUtil {

    private static final Logger LOGGER = Logger.getLogger("PushNotificationUtil");
    private static final PushNotificationUtil INSTANCE = new PushNotificationUtil();
    private static final AtomicLong PUSH_COUNT = new AtomicLong();

    public static PushNotificationUtil getInstance() {
        return INSTANCE;
    }

    /** Nothing is sent when no user is to receive it. */
    public void sendPushNotificationWithCustomPayload(List<Long> userIds, CustomNotificationPayload payload) throws Exception {
        if (userIds == null || userIds.isEmpty()) {
            LOGGER.log(Level.INFO, "Push notification has no user, not sent");
            return;
        }
        JSONObject push = new JSONObject(payload.toString()).put("users", userIds);
        Path outbox = Paths.get(SyMUtil.getInstallationDir(), "outbox", "push");
        Files.createDirectories(outbox);
        Files.write(outbox.resolve(SyMUtil.getCurrentTime() + "-" + PUSH_COUNT.incrementAndGet() + ".json"), push.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
