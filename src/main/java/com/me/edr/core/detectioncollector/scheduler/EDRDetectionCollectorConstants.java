/*
 * Shared JSON keys, form names, scheduler parameter names and numeric codes for collecting
 * detections and posting them to an external service.
 */
package com.me.edr.core.detectioncollector.scheduler;

public class EDRDetectionCollectorConstants {

	/*
	 * Data format constants
	 */
	public static final String SHA256 = "SHA256";
	public static final String VERSION = "version";
	public static final String META_DATA = "metaData";
	public static final String FEATURE_ARRAY = "featureArray";

	public static final String COMPONENT_COUNT = "componentCount";
	public static final String INCIDENT_STATUS = "incidentStatus";
	public static final String DETECTION_TYPE = "detectionType";
	public static final String ME_TRACKING_ID = "METrackingId";
	public static final String TICKET_STATUS = "ticketStatus";
	public static final String INCIDENT_ID = "incidentId";
	public static final String COMPONENT_ID = "componentId";
	public static final String SUSP_REASON="suspReason";
	public static final String BEHAVIOUR_ID="behaviourId";
	public static final String RULE_VERSION = "behaviourRuleVersion";
	public static final String ALERT_COUNT = "alertCount";
	public static final String DETECTION_ENVIRONMENT = "environment";
	public static final String ALERT_TYPE = "alertType";
	/**
	 * Alert type 0 is common and 1 is suppressed; the scheduler passes the same-named field of
	 * EDRDetectionCollectorUtil, not this one.
	 */
	public static final int ALERT_TYPE_COMMON = 0;
	public static final int ALERT_TYPE_SUPPRESSED = 1;

	public static final int EDR_OP = 1;
	public static final int EDR_OD = 2;
	public static final String MIN_TIME = "minTIme";

	public static final String INCIDENT_ANALYTICS = "incidentAnalytics";
	/*
	 * Others
	 */

	public static final String MALWARE_DETECTION_FORM = "MalwareDetection";

	public static final String ML_FEATURE_COLLECTION_FORM = "MLFeatureCollection";

	public static final String ZC_OWNER_NAME = "metrack";

	public static final String APP_LINK_NAME = "desktopcentral";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the final long operand makes the last
	 * multiplication long, and the result is boxed as a Long.
	 */
	public static final Long ONE_DAY = 24 * 60 * 60 * 1000L;

	public static final int MAX_FAILURE_WINDOW = 5;

	/**
	 * The scheduler stores the current time in milliseconds, as text, under this parameter name
	 * when it finds nothing to post.
	 */
	public static final String SCHEDULER_LAST_RUN = "EDRDetectionCollectorLastRun";

	public static final String SCHEDULER_NAME = "EDRMalwareTracking";

	public static final String SCHEDULER_FAILURE_DAYS = "EDRMalwareTrackingSchedulerFailureDays";

	public static final int THRESHOLD = 10;

	/**
	 * Processing flags: 0 before a record is handled and 1 after.
	 */
	public static final int NOT_YET_PROCESSED = 0;

	public static final int PROCESSED = 1;

}
