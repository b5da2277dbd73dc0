package com.me.edr.core.scheduler;

import java.util.Properties;

/**
 * The on-premises scheduler tasks, loaded by key EDR_SCHEDULER_API. On premises there are none of
 * its own: the IOA catalogue ships with the server and is loaded at start (EDRServiceImpl), and
 * the common tasks are EDRCoreScheduler's.
 */
public class EDRSchedulerImpl implements EDRSchedulerInterface {

    /**
     * Does nothing here; the common clean-up still runs through EDRCoreScheduler.
     */
    @Override
    public void invokeSchedulerTasks(Properties props) throws Exception {
    }
}
