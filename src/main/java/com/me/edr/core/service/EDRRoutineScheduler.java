/*
 * A scheduled task that, when EDR tasks are allowed, runs the environment-specific scheduler tasks
 * and then the core scheduler tasks, passing null to each. Both steps share one try block, so an
 * exception in the environment step skips the core step. The exception is logged and not rethrown,
 * and the end message is logged either way.
 */
package com.me.edr.core.service;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.edr.core.scheduler.EDRCoreScheduler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Properties;
import java.util.logging.Level;

public class EDRRoutineScheduler implements SchedulerExecutionInterface {

    /**
     * These labels only tag log lines.
     */
    private static final String CLOUD_ENVIRONMENT = "Cloud Scheduler";
    private static final String ONPREM_ENVIRONMENT = "Onprem Scheduler";
    public EDRRoutineScheduler() throws Exception {
        super();
    }

    @Override
    public void executeTask(Properties args) {
        if(EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed()) {
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "[Routine Scheduler] Started"); // No I18N
            try {
                invokeEnvironmentSpecificTasks();
                invokeCoreSchedulerTasks();
            } catch (Exception exp) {
                EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[Routine Scheduler] Exception", exp); // No I18N
            } finally {
                EDRLogger.COMMON_LOGGER.log(Level.INFO, "[Routine Scheduler] Ended");
            }
        }
    }
    private void invokeCoreSchedulerTasks() throws Exception{
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[Core Scheduler] Started Tasks"); // No I18N
        EDRCoreScheduler.getInstance().invokeSchedulerTasks(null);
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[Core Scheduler] Completed Tasks");
    }
    private void invokeEnvironmentSpecificTasks() throws Exception{
        String schedulerEnv = getSchedulerEnv();
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[{0}] Started Tasks", schedulerEnv); // No I18N
        EDRApiFactoryProvider.getEdrSchedulerInterface().invokeSchedulerTasks( null);
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[{0}] Completed Tasks", schedulerEnv); // No I18N
    }
    /**
     * SAS selects the cloud label; every other setup gets the on-prem label.
     */
    private String getSchedulerEnv(){
       return  CustomerInfoUtil.isSAS()? CLOUD_ENVIRONMENT : ONPREM_ENVIRONMENT;
    }
}
