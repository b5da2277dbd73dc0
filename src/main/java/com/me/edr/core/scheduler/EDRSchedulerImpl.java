package com.me.edr.core.scheduler;

import com.me.edr.core.detection.handler.EDRBehaviorHandler;
import com.me.edr.core.util.EDRLogger;

import java.util.Properties;
import java.util.logging.Level;

/**
 * The on-premises scheduler tasks, loaded by key EDR_SCHEDULER_API.
 */
public class EDRSchedulerImpl implements EDRSchedulerInterface {

    @Override
    public void invokeSchedulerTasks(Properties props) throws Exception {
        // On premises the IOA catalogue is the conf/EDR/behaviourData.json shipped with the server,
        // not a downloaded client-data file, hence false. The tables are only rewritten when the
        // file's version differs from the stored IOAFileVersion; failures are logged inside.
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[Onprem Scheduler] IOA catalogue refresh");
        EDRBehaviorHandler.getInstance().addOrUpdateIOA(false);
    }
}
