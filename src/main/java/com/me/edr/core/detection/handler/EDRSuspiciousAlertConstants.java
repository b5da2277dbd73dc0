/*
 * Holds the shared string keys and integer codes used when suspicious-event and alert messages are
 * parsed, stored and reported, with no behavior of its own. String constants name JSON fields,
 * such as ProcessImageDetails, which the event handler reads from each message body. Integer
 * constants form small code sets for event kinds, restore outcomes, alert kinds and detail levels,
 * and several sets reuse the same numbers.
 */
package com.me.edr.core.detection.handler;

public class EDRSuspiciousAlertConstants {

	/**
	 * The value ends in a hyphen, so it reads as a name prefix rather than a whole archive name.
	 */
	public static final String INCIDENTS_ARCHIVE_NAME = "edr-incidents-archive-";
	public static final String LOGS = "logs";

	public static final int ALL_INCIDENT_CLEANUP = 1;
	public static final int PARTIAL_INCIDENT_CLEANUP = 2;
	public static final int PROCESS_INFO_STATUS_SUCCESS = 1;
	public static final int PROCESS_INFO_STATUS_FAILED = 2;
	/**
	 * Event kinds are 0, 2 and 5 with gaps between them, so they are not a contiguous range and a
	 * code such as 1 or 3 matches none of them.
	 */
	public static final int PROCESS_EVENT = 0;
	public static final int REGISTRY_EVENT = 2;
	public static final int FILE_EVENT = 5;
	public static final String EVENT_ID = "EventId";
	public static final String ACTIVE_ALERTS = "ActiveAlerts";
	/**
	 * Key of the JSON object that EDRSuspiciousEventHandler takes from each message body and hands
	 * to EDRProcessInfoHandler; if a body lacks it, getJSONObject throws.
	 */
	public static final String PROCESS_IMAGE_DETAILS = "ProcessImageDetails";
	public static final String EVENTS = "Events";
	public static final String PROCESS = "Process";
	public static final String FILE_TO_STRING = "FileIdToString";
	public static final String PROCESS_UUID_TO_STRING = "ProcessUUIDtoString";
	public static final String EDR_IOA_MIGRATION_STATUS = "EDRIOAMigrationStatus";
	public static final String EVENT_TYPE = "EventType";
	public static final String EVENT_TIME = "EventTime";
	public static final String EVENT_DATA = "EventData";
	public static final String IS_CREATE = "IsCreate";
	public static final String PROCESS_UUID = "ProcessUUID";
	public static final String FILE_PATH = "FilePath";
	public static final String NEW_FILE_PATH = "NewFilePath";
	public static final String OPERATION = "Operation";
	public static final String PRIORITY = "Priority";
	/**
	 * JSON keys are case-sensitive, and this value, like those of SUB_ACTION and SUSP_EVENT_ID,
	 * starts lower-case while most keys here start upper-case, so use the constant rather than
	 * retyping the key.
	 */
	public static final String COMPONENT_ID = "componentId";
	public static final String SUB_ACTION = "subAction";
	public static final String SUSP_EVENT_ID = "suspEventID";
	public static final String SUSP_EVENT_UUID = "SuspEventUUID";
	public static final String DETECTED_TIME = "DetectedTime";
	public static final String ALERT_DATA = "AlertData";
	public static final String SEVERITY = "Severity";
	public static final String REPORTING_TIME = "ReportingTime";
	public static final String STATUS = "Status";
	public static final String ACTION_TAKEN = "ActionTaken";
	public static final String SUSP_REASON = "SuspReason";
	public static final String LAST_RESTORE_POINT = "LastRestorePoint";
	/**
	 * The constant name differs from its value: the key it names is RecordedTime.
	 */
	public static final String AGENT_RECORDED_TIME = "RecordedTime";

	/**
	 * The value -1 lies outside the server restore codes 0 through 5, so it cannot be mistaken for
	 * any of them.
	 */
	public static final Integer DEFAULT_ADVANCED_ALERTS_RESTORE_STATUS = -1;

	//Restore Report Types
	public static final String FAILURE_REPORT = "FailureReport";
	public static final String SUCCESS_REPORT = "SuccessReport";

	//Restore Status for Server
	public static final int RESTORE_NOT_INITIATED=0;
	public static final int RESTORE_IN_PROGRESS=1;
	public static final int RESTORE_FAILURE=2;
	public static final int RESTORE_PARTIAL_SUCCESS=3;
	public static final int RESTORE_SUCCESS=4;
	public static final int RESTORE_INAPPLICABLE=5;

	//Restore Status for Agent
	public static final int RESTORE_FAILURE_AGENT = 0;
	public static final int RESTORE_SUCCESS_AGENT = 1;
	public static final int RESTORE_PARTIAL_SUCCESS_AGENT = 2;

	public static final int SUP_EVENT_DETECTION = 1;
	public static final int IOC_EVENT_DETECTION = 2;
	/**
	 * The default of 60 days falls inside the span range of 30 to 300 days defined below.
	 */
	public static final int DEFAULT_DAYS_SPAN = 60;

	public static final String DEFAULT_EMAIL_ADDRESS = "";
	public static final boolean DEFAULT_ADMIN_MAIL_STATUS = false;
	public static final boolean DEFAULT_USER_MAIL_STATUS = false;

	//ATTACK Types constants-SUSP
	public static final int ACTIVE_THREAT = 1;
	public static final int UNRESOLVED_THREAT = 2;
	public static final int BLOCKED_THREAT = 3;

	//ATTACK Status
	public static final int ATTACK_STATUS_IN_PROGRESS = 1;

	//EVENT Status
	public static final int EVENT_STATUS_NEW = 1;
	public static final int EVENT_STATUS_INPROGRESS = 2;
	/**
	 * No event status uses 3, so the values shown jump from 2 to 4.
	 */
	public static final int EVENT_STATUS_TRUE_POSITIVE = 4;

	//Range for days span
	public static final int DAYS_SPAN_MIN = 30;
	public static final int DAYS_SPAN_MAX = 300;

	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_CODE = "code";
	public static final String RESPONSE_MESSAGE = "message";
	public static final String RESPONSE_SUCCESS = "success";
	public static final String RESPONSE_ERROR = "error";

	public static final String BASIC_LEVEL_STR = "BasicLevel";
	public static final String INPROGRESS_LEVEL_STR = "InProgressLevel";
	public static final String STORY_VIEW_LEVEL_STR = "StoryViewLevel";

	public static final int BASIC_LEVEL = 1;
	public static final int INPROGRESS_LEVEL = 2;
	public static final int STORY_VIEW_LEVEL = 3;

	public static final String DATA_LEVEL = "DataLevel";
	public static final String PROCESS_BEHAVIOUR_DATA = "ProcessBehaviourData";
	public static final String BEHAVIOUR_LIST = "BehaviourList";
	public static final String BEHAVIOUR_ID = "BehaviourId";
	/**
	 * The constant name is spelled TELEMENTRY, but the key value is TelemetryEventId.
	 */
	public static final String TELEMENTRY_EVENT_ID = "TelemetryEventId";
	public static final String DETECTION_SOURCE = "DetectionSource";
	
	/**
	 * Alert kinds 1 to 4 line up in order with the four alert-data keys that follow: 1 ransomware,
	 * 2 behaviour, 3 ML and 4 third-party AV.
	 */
	public static final int RANSOMWARE_ALERT = 1;
	public static final int BEHAVIOUR_ALERT = 2;
	public static final int ML_ALERT = 3;
	public static final int THIRD_PARTY_AV_ALERT = 4;
	
	public static final String RANSOMWARE_ALERT_DATA = "RansomwareAlertData";
	public static final String BEHAVIOUR_ALERT_DATA = "BehaviourAlertData";
	public static final String ML_ALERT_DATA = "MLAlertData";
	public static final String THIRD_PARTY_AV_ALERT_DATA = "ThirdPartyAVAlertData";
	public static final String SUSP_MODE = "SuspMode";
	public static final String TOTAL_ENCRYPTED_FILES = "TotalEncryptedFiles";
	public static final String MODEL_VERSION = "ModelVersion";
	public static final String CONFIDENCE = "Confidence";
	
	public static final String ALERT_RULE_ID = "AlertRuleId";
	public static final String RULE_VERSION = "RuleVersion";
	public static final String THIRD_PARTY_AV = "ThirdPartyAV";
	public static final String DEFENDER_ALERT_DATA = "DefenderAlertData";
	public static final String AV_DETECTION_TIME = "AVDetectionTime";
	public static final String THREAT_NAME = "ThreatName";
	public static final String PRIOR_ACTION_TAKEN = "PriorActionTaken";
	/**
	 * Same string as FILE_PATH, so both constants name one key.
	 */
	public static final String DEFENDER_ALERT_FILE_PATH = "FilePath";
	
	
	public static final String DETECTION_ID = "DetectionId";
	public static final String DETECTION_TYPE = "DetectionType";
	public static final String DETECTION_USER = "DetectionUser";
	public static final String THREAT_CATEGORY = "ThreatCategory";
	public static final String THREAT_SOURCE = "ThreatSource";
	public static final String ORIGIN = "Origin";
	public static final String REMEDIATION_USER = "RemediationUser";
	
	public static final String SUPPRESSION_DETAILS_KEY = "SuppressionDetails";
	public static final String SUPPRESSION_SOURCE_KEY = "SuppressionSource";
	public static final String SUPPRESSION_TYPE_KEY = "SuppressionType";


}
