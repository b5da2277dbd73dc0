/*
 * Holds the JSON key names, status values and message type strings shared by the agent message
 * classes. Message types are matched exactly in EDRMessageHandler, and a type without a case there
 * makes processEDRMessage answer with a failed response.
 */
package com.me.edr.core.message;

public class EDRMessageConstants {

    /**
     * Keys read from an incoming message; UDID and ERROR_MSG are package-private, so only this
     * package can use them.
     */
    public static final String MESSAGE_TYPE = "MessageType";
    public static final String MESSAGE = "Message";
    static final String UDID = "UDID";
    public static final String COMPONENT_ID = "ComponentId";
    public static final String CUSTOMER_ID = "CustomerId";
    public static final String ALERT_VERSION = "AlertVersion";
    public static final String STATUS = "Status";
    public static final String MESSAGE_RESPONSE = "MessageResponse";
    public static final String ERROR_CODE = "ErrorCode";
    public static final String REMARKS = "Remark";
    static final String ERROR_MSG = "ErrorMessage";
    /**
     * Incoming Status is compared with FAILED_STATUS ignoring case; both values are written as
     * they are into responses.
     */
    public static final String SUCCESS_STATUS = "success";
    public static final String FAILED_STATUS = "failed";
    /**
     * Values of MessageType; the handler compares these exactly, so case must match.
     */
    public static final String COMPONENT_ACTIVATION = "ComponentActivation";
    public static final String COMPONENT_UPDATE = "ComponentUpdate";
    public static final String COMPONENT_DEACTIVATE = "ComponentDeactivate";
    public static final String COMPONENT_UNINSTALLED = "ComponentUninstalled";
    public static final String COMPONENT_RESOURCE_CHANGE = "ComponentResourceIdChanged";
    public static final String COMPONENT_HEALTH = "HealthUpdate";
    public static final String COMPONENT_STALLED = "ComponentStalled";
    public static final String COMPONENT_INFO_LOGGGER = "ComponentInfoLogger";
    public static final String SUSPICIOUS_EVENT_ALERT = "SuspiciousEventAlert";
    public static final String SUPPRESSED_ALERT = "SuppressedAlert";
    public static final String CLOUD_AV_HASH_DATA = "CloudAVHashData";
    public static final String SUSPICIOUS_RECOVERY_REPORT = "FileRecovery";
    public static final String IOC_SWEEP_RESULT = "IOCSweepResult";
    public static final String HEALTH_TRACKING = "HealthTracking";
    public static final String INCIDENT_TICKETS = "IncidentTickets";
    public static final String REFRESH_MAINTENANCE_TOKEN = "RefreshMaintenanceToken";


    public static final String EVENT_DATA = "EventData";

    /**
     * First part of the "@@@"-joined remark arguments logged for a failed activation, update or
     * deactivation.
     */
    public static final String ACTIVATION = "activation";
    public static final String UPDATION = "updation";
    public static final String DEACTIVATION = "deactivation";

    public static final Integer FALSE_POSITIVE = 0;
    public static final Integer TRUE_POSITIVE = 1;
    public static final Integer NEW = 2;
}
