package com.me.edr.core.scheduler;

import com.me.edr.core.detection.handler.EDRSuspEventCleanHandler;
import com.me.edr.core.util.EDRLogger;

import java.util.Properties;
import java.util.logging.Level;

/**
 * The periodic tasks common to every environment, run by EDRRoutineScheduler after the
 * environment-specific ones.
 */
public class EDRCoreScheduler implements EDRSchedulerInterface {

    private static EDRCoreScheduler coreScheduler = null;

    /**
     * Created on the first call and then shared. It keeps no state, so every run does the same
     * clean-up.
     */
    public static EDRCoreScheduler getInstance() {
        if (coreScheduler == null) {
            coreScheduler = new EDRCoreScheduler();
        }
        return coreScheduler;
    }

    @Override
    public void invokeSchedulerTasks(Properties props) throws Exception {
        // Archives and deletes the incidents and process events older than each customer's
        // clean-up span (EDRSuspEventSetting.DAYS_SPAN); failures are logged inside.
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[Core Scheduler] Old alert clean-up");
        EDRSuspEventCleanHandler.getInstance().deleteOldAlertsAndProcessEvent();
    }
}
