/*
 * Turns incoming EDR agent messages into DCQueueData entries and hands them to DCQueueHandler. A
 * message type string selects, through processorMap, the queue name and the data type code; for a
 * type with no mapping, the resulting exception is logged and nothing is queued. The servlet
 * variant adds the customer ID to the payload and fills extra routing fields when
 * CustomerInfoUtil.isSAS() is true. It also sets the resource ID only for agents whose version is
 * at least the configured threshold, as judged by compareVersions. The JSON variant queues a
 * prepared payload without those extras.
 */
package com.me.edr.core.queue;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.servlet.EDRServletRequest;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRQueueProcessor {
    /**
     * Default minimum agent version passed along with the resource.id.agent.version property
     * lookup; agents at or above the resulting version get a resource ID on their queue entries.
     */
    public static final String OP_RESOURCE_ID_AGENT_VERSION = "1.0.54.3";
    /**
     * Maps each accepted message type to its queue name and data type code; the map is filled once
     * when the class loads and is only read afterwards.
     */
    private static HashMap<String,QueueInformation> processorMap = new HashMap<String,QueueInformation>(){{
        put("SuspiciousEventAlert",new QueueInformation(EDRQueueConstants.EDR_SUP_EVENT_DETECTION_QUEUE,EDRQueueConstants.SUSPECIOUS_EVENT_ALERT));
        put("HealthTracking",new QueueInformation(EDRQueueConstants.EDR_HEALTH_TRACKING_QUEUE,EDRQueueConstants.HEALTH_TRACKING));
        put("IncidentTickets",new QueueInformation(EDRQueueConstants.EDR_INCIDENT_TICKET_QUEUE,EDRQueueConstants.INCIDENT_TICKET));
        put("EventData",new QueueInformation(EDRQueueConstants.EDR_EVENT_DATA_QUEUE,EDRQueueConstants.EDR_EVENT_DATA));
        put("SuppressedAlert",new QueueInformation(EDRQueueConstants.EDR_SUPPRESSED_ALERT_QUEUE,EDRQueueConstants.EDR_SUPPRESSED_ALERT_DATA));
        put("CloudAVHashData",new QueueInformation(EDRQueueConstants.EDR_CLOUD_AV_HASH_QUEUE,EDRQueueConstants.EDR_CLOUD_AV_HASH_DATA));
    }
                                                                    };                                                                
    /**
     * This method added into queue for process.
     * @param request EDR HTTP servlet request
     * @param messageType Different type of message.Based on processor map the queue for each type is chosen.
     */
    public static void addToQueue(EDRServletRequest request, String messageType) {
        try {
            EDRLogger.COMMON_LOGGER.log(Level.INFO,"Printing the Queue Data in EDRQueueProcessor: {0}",new Object[]{request.requestData.toString()});
            DCQueueData qData = new DCQueueData();
            Long customerId=request.getCustomerId();
            // Returns null for a type not in the map, so the next line throws and the message is
            // dropped after logging.
            QueueInformation queueInfo = processorMap.get(messageType);
            qData.queueDataType = queueInfo.queueType;
            // Mutates the caller's request data, so the queued payload and any later use of
            // requestData include CustomerId.
            request.requestData.put("CustomerId",customerId);
            qData.queueData = request.requestData.toString();
            qData.postTime = SyMUtil.getCurrentTime();
            // The file name is the message type, a dash, the current time value and .txt, for
            // example HealthTracking-<time>.txt.
            qData.fileName = messageType + "-" + SyMUtil.getCurrentTime() + ".txt";
            if (CustomerInfoUtil.isSAS()) {
                qData.isAgentQueue = true;
                qData.requestURI = request.requestURI;
                String contentType = request.contentType;
                // Falls back to application/json when the request gave no content type or an empty
                // one.
                qData.contentType = contentType != null && !contentType.isEmpty() ? contentType : "application/json";
                qData.servletContextPath = request.contextPath;
            }
            Map extensionData = new HashMap();
            extensionData.put("CUSTOMER_ID", customerId);
            qData.queueExtnTableData = extensionData;
            JSONObject data=new JSONObject(request.requestData.toString());

            // getString throws when AgentVersion is missing; the catch below only logs it, so
            // nothing is queued.
            String agentVersion = data.getString("AgentVersion");
            String finalVersion = EDRApiFactoryProvider.getEDRUtilAPI()
                    .getProductResourceProperty("resource.id.agent.version", OP_RESOURCE_ID_AGENT_VERSION);
            if (compareVersions(agentVersion,finalVersion) > 0 || compareVersions(agentVersion,finalVersion) == 0) {
                qData.resourceId = request.getResourceId();
            }

            DCQueueHandler.addToQueue(queueInfo.queueName, qData, request.requestData.toString());
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while adding data to Queue ", e);
        }
    }

    /**
     * Compares dot-separated numeric versions part by part, treating missing trailing parts as 0,
     * and returns the difference of the first unequal parts, so only the sign carries meaning.
     * "1.2" and "1.2.0" compare equal, and a non-numeric part throws NumberFormatException.
     */
    public static int compareVersions(String v1, String v2) {
                        String[] parts1 = v1.split("\\."); // Split version string by (.)
                        String[] parts2 = v2.split("\\.");

                        int maxLength = Math.max(parts1.length, parts2.length);

                        for (int i = 0; i < maxLength; i++) {
                            int num1 = (i < parts1.length) ? Integer.parseInt(parts1[i]) : 0;
                            int num2 = (i < parts2.length) ? Integer.parseInt(parts2[i]) : 0;

                            if (num1 != num2) {
                                return num1 - num2; // If they are different, return the comparison result.
                            }
                        }

        return 0; // If all parts are equal, return 0.
    }


    /**
     * This method added into queue for process.
     * @param request JSON object
     * @param messageType Different type of message.Based on processor map the queue for each type is chosen.
     */
    public static void addToQueue(JSONObject request, String messageType) {
        try {
                DCQueueData qData = new DCQueueData();
                // Expects a customerId key readable as a long and a requestData value; if either
                // is missing, the exception is logged and nothing is queued. The payload is
                // requestData's string form, with no CustomerId added and no SAS routing or
                // resource ID set.
                Long customerId=request.getLong("customerId");
                QueueInformation queueInfo = processorMap.get(messageType);
                qData.queueDataType = queueInfo.queueType;
                String requestData = request.get("requestData").toString();
                qData.queueData = requestData;
                qData.postTime = SyMUtil.getCurrentTime();
                qData.fileName = messageType + "-" + SyMUtil.getCurrentTime() + ".txt";
                Map extensionData = new HashMap();
                extensionData.put("CUSTOMER_ID", customerId);
                qData.queueExtnTableData = extensionData;
                DCQueueHandler.addToQueue(queueInfo.queueName, qData, requestData);
            } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while adding data to Queue",exp);
        }
    }
}
