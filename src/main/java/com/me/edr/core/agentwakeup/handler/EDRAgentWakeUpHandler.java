/*
 * Wakes EDR agents by first trying a push through the agent request API for each component. It
 * writes per-component JSON files under the customer's client data directory for components that
 * could not be reached, or for all of them when isNSEnabled reports false.
 * invokeAgentNotificationProcess fills in each bean's resource id from its component id and then
 * hands the list to notifyAgent. notifyAgent returns a map of component id to push result and
 * passes the failed beans to generateAgentWakeUpData.
 */
package com.me.edr.core.agentwakeup.handler;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.edr.core.agentwakeup.beanHandler.EDRAgentWakeUpDataProvider;
import com.me.edr.core.agentwakeup.model.EDRAgentWakeUpBean;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRAgentWakeUpHandler {

	private static final String EDR_COMPONENTS_REPO = "components";
	private static EDRAgentWakeUpHandler agentWakeUpHandler = null;

	public static EDRAgentWakeUpHandler getInstance() {
		if (agentWakeUpHandler == null) {
			agentWakeUpHandler = new EDRAgentWakeUpHandler();
		}
		return agentWakeUpHandler;
	}


	public void invokeAgentNotificationProcess(List componentIdsList, List agentNotificationDetailsList,
			String applicationType, Long customerId) {
		try {
			// A component absent from this map leaves its bean with a null resource id.
			Map resourceIdsMap = EDRComponentRegistrationUtil.getInstance().getResourceIdsAssociatedAsMap(componentIdsList);
			for (int itr = 0; itr < agentNotificationDetailsList.size(); itr++) {
				EDRAgentWakeUpBean agentWakeUpBean = (EDRAgentWakeUpBean) agentNotificationDetailsList.get(itr);
				Object resourceId = resourceIdsMap.get(agentWakeUpBean.getComponent_id());
				agentWakeUpBean.setResource_id((Long) resourceId);
				// The caller's list and its beans are changed in place.
				agentNotificationDetailsList.set(itr, agentWakeUpBean);
			}
			notifyAgent(agentNotificationDetailsList, applicationType, customerId);
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentWakeUPHandler", exp);
		}
	}

	/**
	 * The per-component status map from the list form is dropped here.
	 */
	public void notifyAgent(EDRAgentWakeUpBean agentWakeUpDetail, String applicationType, Long customerId) {
		List notificationDetails = new ArrayList();
		notificationDetails.add(agentWakeUpDetail);
		notifyAgent(notificationDetails, applicationType, customerId);
	}
	
	/*
	 * returns component - notification status
	 */
	public Map notifyAgent(List notificationDetails, String applicationType, Long customerId) {
		List notificationFailedComponents = new ArrayList();
		Map notifyStatus = new HashMap();
		try {
			// When this reports false, every bean counts as failed and the returned map stays
			// empty.
			if (EDRApiFactoryProvider.getEdrAgentRequestAPI().isNSEnabled()) {
				for (int itr = 0; itr < notificationDetails.size(); itr++) {
					EDRAgentWakeUpBean agentWakeUpBean = (EDRAgentWakeUpBean) notificationDetails.get(itr);
					try {
						Boolean isNotified = EDRApiFactoryProvider.getEdrAgentRequestAPI().executeApplicationNIO(
								agentWakeUpBean.getResource_id(), applicationType, null);
						// Both a false and a null result count as failure; a null result is stored
						// in the status map as null.
						if (!Boolean.TRUE.equals(isNotified)) {
							notificationFailedComponents.add(agentWakeUpBean);
						}
						notifyStatus.put(agentWakeUpBean.getComponent_id(), isNotified);
					} catch (Exception e) {
						EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred during EDR Agent NS Wakeup Call", e);
						notificationFailedComponents.add(agentWakeUpBean);
						notifyStatus.put(agentWakeUpBean.getComponent_id(), false);
					}
				}
			} else {
				notificationFailedComponents = notificationDetails;
			}
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentWakeUPHandler", exp);
		}
		// generating the agent wakeup data for the components that were not notified
		generateAgentWakeUpData(notificationFailedComponents, customerId);
		return notifyStatus;
	}

	private void generateAgentWakeUpData(List notificationFailedComponents, Long customerId) {
		// The provider decides which failed components get an entry; each value is read below as a
		// JSONObject keyed by a Long component id.
		Map wakeUpDetailsMap = EDRAgentWakeUpDataProvider.getInstance().getWakeUpDetailsMap(notificationFailedComponents);
		
		try {
			DCMetaDataUtil metadataUtil = DCMetaDataUtil.getInstance();
			String clientDir = metadataUtil.getClientDataDir(customerId);
			// The directory is <clientDataDir>/edr/components and is created once before any file
			// is written into it.
			String edrResourcesDirectory = clientDir + File.separator + "edr" + File.separator + EDR_COMPONENTS_REPO;
			if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(edrResourcesDirectory)){
				ApiFactoryProvider.getFileAccessAPI().createDirectory(edrResourcesDirectory);
			}
			
			for(Object componentId : wakeUpDetailsMap.keySet()){
				Long componentIdLong = (Long) componentId;
				JSONObject lastContactJSON = (JSONObject) wakeUpDetailsMap.get(componentId);
				// For component 42 the file is <clientDataDir>/edr/components/42.json.
				String fileName = metadataUtil.getClientDataDir(customerId)+ File.separator + "edr" + File.separator 
						+ EDR_COMPONENTS_REPO + File.separator + componentIdLong.toString() + ".json";
				if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(fileName)){
					ApiFactoryProvider.getFileAccessAPI().createNewFile(fileName);
				}
				// getBytes() without arguments encodes the JSON text in the platform default
				// charset.
				ApiFactoryProvider.getFileAccessAPI().writeFile(fileName, lastContactJSON.toString().getBytes());
			}
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentWakeUpHandler", exp);
		}
	}
}
