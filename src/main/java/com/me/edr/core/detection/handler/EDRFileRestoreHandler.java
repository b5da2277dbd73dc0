/*
 * Takes an agent's file-restore result for one suspicious event and writes it into that event's
 * EDRSuspiciousEvent row, which is matched by EVENT_UUID and COMPONENT_ID. The agent's status code
 * is first turned into the stored restore code, and that code then picks the remarks key for an
 * event log entry. Any failure is logged and reported as an EDRMessageException.
 */
package com.me.edr.core.detection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

public class EDRFileRestoreHandler {
	
	/**
	 * Supplies the message body, customer ID and component ID used by populateRestoreReport.
	 */
	EDRMessage edrMessage;
	public EDRFileRestoreHandler(EDRMessage edrMessage){
		this.edrMessage=edrMessage;
	}

	public void populateRestoreReport() throws EDRMessageException{
		try {
			String suspUDID = edrMessage.messageBody.getString("SuspEventUUID");
			int agentRestoreStatus = 0;
			// A "RemediateStatus" value takes priority; without it, "FileRestoreStatus" is
			// required and getInt throws.
			if (edrMessage.messageBody.has("RemediateStatus")) {
				agentRestoreStatus = edrMessage.messageBody.getInt("RemediateStatus");
			} else {
				agentRestoreStatus = edrMessage.messageBody.getInt("FileRestoreStatus");
			}
			int restoreStatus = getFileRestoreStatus(agentRestoreStatus);
			Integer failureStatus=null;
			// optInt returns 0 when "Status" is missing, so the error status is stored as 0.
			failureStatus=edrMessage.messageBody.optInt("Status");
			int updatedRows = updateFileRestoreDetail(suspUDID, edrMessage.componentId, restoreStatus, failureStatus);
			// Zero updated rows means no event matched both the UUID and the component.
			if(updatedRows == 0) {
				throw new EDRMessageException("No Component with the specified SuspEventUUID found");
			}

			// source type 7, event id 484
			EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(edrMessage.customerId, edrMessage.componentId, null, 7, 484, getFileRestoreRemarks(restoreStatus), null));
		} catch (Exception e) {
			EDRLogger.DETECTION_LOGGER.log(Level.SEVERE,"Exception while processing file restore ", e);
			// Every failure, including the zero-row case above, is reported with this same
			// message.
			throw new EDRMessageException("No Component with the specified SuspEventUUID found");
		}
	}

	/**
	 * Update the Restore Status and Error Status of the suspicious event
	 * identified by Component Id and Event UDID
	 * @param suspUDID
	 * @param componentId
	 * @param restoreStatus
	 * @param failureStatus
	 * @return number of updated rows
	 * @throws DataAccessException
	 */
	private int updateFileRestoreDetail(String suspUDID, Long componentId,
			int restoreStatus, int failureStatus) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl("EDRSuspiciousEvent");
		updateQuery.setCriteria(getSuspiciousEventCriteria(suspUDID, componentId));
		updateQuery.setUpdateColumn("RESTORE_STATUS", restoreStatus);
		updateQuery.setUpdateColumn("ERROR_STATUS", failureStatus);
		SyMUtil.getPersistence().update(updateQuery);
		// The returned count comes from the second run of the same update query.
		return SyMUtil.getPersistence().update(updateQuery);
	}

	private Criteria getSuspiciousEventCriteria(String suspUdid, Long componentId) {
		Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent","EVENT_UUID"), suspUdid, QueryConstants.EQUAL, false);
		Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent","COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		return cSusUdid.and(cComponentId);
	}

	/**
	 * Agent codes for failure, success and partial success map to the stored codes; any other
	 * value is stored as not initiated.
	 */
	private int getFileRestoreStatus(int agentRestoreStatus) {
		int restoreStatus = EDRSuspiciousAlertConstants.RESTORE_NOT_INITIATED;
		switch (agentRestoreStatus) {
		case EDRSuspiciousAlertConstants.RESTORE_FAILURE_AGENT:						//Error
			restoreStatus = EDRSuspiciousAlertConstants.RESTORE_FAILURE;
			break;
		case EDRSuspiciousAlertConstants.RESTORE_SUCCESS_AGENT:					//Completed Successfully
			restoreStatus = EDRSuspiciousAlertConstants.RESTORE_SUCCESS;
			break;
		case EDRSuspiciousAlertConstants.RESTORE_PARTIAL_SUCCESS_AGENT:	//Partial
			restoreStatus = EDRSuspiciousAlertConstants.RESTORE_PARTIAL_SUCCESS;
			break;
		default:
			break;
		}
		return restoreStatus;
	}

	/**
	 * Returns a message key for the event log; any status outside the three known codes gives the
	 * not-initiated key.
	 */
	private String getFileRestoreRemarks(int restoreStatus) {
		String remarks = "dc.edr.file.restore_not_initiated.remarks";
		switch(restoreStatus){

		case EDRSuspiciousAlertConstants.RESTORE_SUCCESS:						//Completed Successfully
			remarks = "dc.edr.file.restore_success.remarks";
			break;
		case EDRSuspiciousAlertConstants.RESTORE_FAILURE:						//Error
			remarks = "dc.edr.file.restore_failure.remarks";
			break;
		case EDRSuspiciousAlertConstants.RESTORE_PARTIAL_SUCCESS:	
			remarks = "dc.edr.file.restore_partial_success.remarks";
			break;
		default:
			remarks = "dc.edr.file.restore_not_initiated.remarks";
		}
		return remarks;
	}

}
