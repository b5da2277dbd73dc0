package com.me.edr.core.scheduler;

import java.util.Properties;

/**
 * Periodic EDR tasks, run by EDRRoutineScheduler.
 */
public interface EDRSchedulerInterface {
    /**
     * May throw; the handling of a failure belongs to EDRRoutineScheduler.
     */
    void invokeSchedulerTasks(Properties props) throws Exception;
}
