/*
 * Passes both calls straight to the host's NotificationServerUtil singleton, with arguments and
 * results unchanged; whether a wake-up is actually sent, and what the Boolean means, are decided
 * there.
 */
package com.me.edr.framework;

import com.me.devicemanagement.framework.server.notification.NotificationServerUtil;

/**
 * The on-premises agent wake-up: requests go through the host's notification server.
 */
public class EDRAgentRequestImpl implements EDRAgentRequestInterface {

    @Override
    public boolean isNSEnabled() {
        return NotificationServerUtil.getInstance().isEnabled();
    }

    @Override
    public Boolean executeApplicationNIO(Long resourceId, String applicationType, Object data) throws Exception {
        return NotificationServerUtil.getInstance().wakeUpAgent(resourceId, applicationType, data);
    }
}
