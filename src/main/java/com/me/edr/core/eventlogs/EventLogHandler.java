/*
 * Builds EventLogBin values for EDR event logging and maps request message types to failure remark
 * keys. setEventLogVariables copies its arguments into a new bin; on SAS setups it also replaces
 * the remark key with its localized text. getFailureMessageRemarks picks the remark key for a
 * failed request. One shared instance is created on first use by getInstance.
 */
package com.me.edr.core.eventlogs;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.Arrays;
import java.util.logging.Level;

public class EventLogHandler {
	protected static EventLogHandler edreventloghandler;
	
	public static EventLogHandler getInstance() {
        if (edreventloghandler == null) {
            edreventloghandler = new EventLogHandler();
        }
        return edreventloghandler;
    }
	
	public EventLogBin setEventLogVariables(Long customerId, Long componentId, Long userId, int eventType, int eventId, String remarks, String remarksArgs) {
		EventLogBin eventLogBin = new EventLogBin();
		eventLogBin.customerId = customerId;
		eventLogBin.componentId = componentId;
		eventLogBin.eventType=eventType;
		eventLogBin.eventId=eventId;
		eventLogBin.userId=userId;
		eventLogBin.remarks=remarks;
		eventLogBin.remarksArgs=remarksArgs;
		// On SAS, remarks becomes the I18N message, with arguments split from remarksArgs on
		// "@@@". For example, "host1@@@5" gives the arguments "host1" and "5". If localization
		// throws, remarks keeps the original key.
		if(CustomerInfoUtil.isSAS()){
			try {
				// With null remarksArgs, the message is formatted with no arguments.
				Object []remarksArgsObjectArray = new Object[0];
				if(remarksArgs!=null) {
					String[] remarksArgsArray= remarksArgs.split("@@@");
					remarksArgsObjectArray =Arrays.stream(remarksArgsArray).toArray();					
				}
				eventLogBin.remarks=I18N.getMsg(remarks,remarksArgsObjectArray);
			}
			catch (Exception exp) {
				EDRLogger.EVENT_LOG_LOGGER.log(Level.SEVERE,"Exception occurred in EventLogs I18N" , exp);
			}
		}
		return eventLogBin;
	}
	
	public String getFailureMessageRemarks(String messageType) {
		// Message types not listed below keep this placeholder text instead of a key.
		String messageRemarks = "eventlogs invalid";
		// A switch on a null String throws NullPointerException, so messageType must not be null.
		switch (messageType) {
            case "ComponentActivation":
            	messageRemarks = "dc.edr.component.component.activation.request.failure.remarks_new";
                break;
            case "ComponentUpdate":
            	messageRemarks = "dc.edr.component.component.update.request.failure.remarks_new";
                break;
            case "HealthUpdate":
            	messageRemarks = "dc.edr.component.component.health.update.request.failure.remarks_new";
            	break;
            case "SuspiciousEventAlert":
            	messageRemarks = "dc.edr.component.suspicious_event_alert.request.failure.remarks_new";
            	break;
            case "FileRecovery":
            	messageRemarks = "dc.edr.component.suspicious_recovery_report.request.failure.remarks_new";
            	break;
            case "HealthTracking":
            	messageRemarks = "dc.edr.component.component.health.tracking.request.failure.remarks_new";
            	break;
            case "RefreshMaintenanceToken":
            	messageRemarks = "dc.edr.component.refresh_maintenance_token.request.failure.remarks_new";
            	break;
            default:
                break;
        }
		return messageRemarks;
	}
}
