// Stand-in for the host's notification server that wakes agents: records each wake-up it is sent in <server home>/outbox/wakeup.log.
package com.me.devicemanagement.framework.server.notification;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.json.JSONObject;

public class NotificationServerUtil {

    private static final NotificationServerUtil INSTANCE = new NotificationServerUtil();

    public static NotificationServerUtil getInstance() {
        return INSTANCE;
    }

    /** The local channel runs inside the server, so it is always up. */
    public boolean isEnabled() {
        return true;
    }

    /** Sends a wake-up to the agent of the resource; false when there is no resource to send to. */
    public synchronized boolean wakeUpAgent(Long resourceId, String applicationType, Object data) throws Exception {
        if (resourceId == null) {
            return false;
        }
        JSONObject wakeUp = new JSONObject().put("time", System.currentTimeMillis()).put("resourceId", resourceId)
                .put("applicationType", applicationType).put("data", data == null ? JSONObject.NULL : data);
        File log = new File(SyMUtil.getInstallationDir(), "outbox" + File.separator + "wakeup.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), (wakeUp + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }
}
