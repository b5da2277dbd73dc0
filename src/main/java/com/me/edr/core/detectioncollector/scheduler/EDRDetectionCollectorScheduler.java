/*
 * Runs as a scheduled task that first posts newly detected malware and then triggers feature-data
 * collection. Errors in detection posting are caught inside collectDetectedMalware, so feature
 * collection still runs after them.
 */
package com.me.edr.core.detectioncollector.scheduler;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Properties;
import java.util.logging.Level;

public class EDRDetectionCollectorScheduler implements SchedulerExecutionInterface {

	@Override
	public void executeTask(Properties props) {
		collectDetectedMalware();
		EDRApiFactoryProvider.getEDRUtilAPI().collectFeatureData();

	}

	public void collectDetectedMalware() {
		try {
			DMDataSetWrapper ds = EDRDetectionCollectorUtil.getInstance().getDataToPost();
			// When there are rows, the tracking id is fetched and the rows are sent as common
			// alerts. When there are none, only the last-run time is recorded here, as millisecond
			// text.
			if (ds.getSize() > 0) {
				String meTrackIDStr = EDRApiFactoryProvider.getEDRDetectionCollectorAPI().getMETrackID();
				EDRDetectionCollectorUtil.getInstance().sendMalwareDetails(meTrackIDStr, ds,
						EDRDetectionCollectorUtil.ALERT_TYPE_COMMON);
			} else {
				SyMUtil.updateSyMParameter(EDRDetectionCollectorConstants.SCHEDULER_LAST_RUN,
						String.valueOf(SyMUtil.getCurrentTimeInMillis()));
			}
			EDRLogger.COMMON_LOGGER.log(Level.INFO, "collectDetectedMalware scheduler has completed successfully");
		} catch (Exception e) {
			// Failures are logged at INFO, the same level as success, and are not rethrown.
			EDRLogger.COMMON_LOGGER.log(Level.INFO, "Exception occurred in Malware Tracking Scheduler", e);
		}
	}
}
