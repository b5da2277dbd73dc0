/*
 * Names the EDR queues and the numeric data type attached to each queued item; EDRQueueProcessor
 * pairs one name with one type per message kind. Implementing DCQueueConstants also makes the
 * framework's queue constants reachable through this class.
 */
package com.me.edr.core.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueConstants;

public class EDRQueueConstants implements DCQueueConstants {
    public static final String EDR_SUP_EVENT_DETECTION_QUEUE = "edr-detection";
    public static final String EDR_SUPPRESSED_ALERT_QUEUE = "edr-suppressed-alert";
    public static final String EDR_IOC_DETECTION_QUEUE = "edr-ioc-detection";
    public static final String EDR_HEALTH_TRACKING_QUEUE = "edr-health-tracking";
    public static final String EDR_INCIDENT_TICKET_QUEUE = "edr-incident-ticket";
    public static final String EDR_EVENT_DATA_QUEUE = "edr-event-data";
    public static final String EDR_CLOUD_AV_HASH_QUEUE = "edr-cloudav-hash-data";

    /**
     * Data type codes that EDRQueueProcessor sets on each DCQueueData entry as queueDataType.
     */
    public static final int SUSPECIOUS_EVENT_ALERT= 201;
    public static final int SUSPECIOUS_RESTORE_EVENT= 201;
    public static final int IOC_SWEEP_RESULT= 202;
    public static final int HEALTH_TRACKING= 203;
    public static final int INCIDENT_TICKET=204;
    public static final int EDR_EVENT_DATA=205;
    public static final int EDR_SUPPRESSED_ALERT_DATA=206;
    public static final int EDR_CLOUD_AV_HASH_DATA=207;
}
