/*
 * Drives regeneration of the EDR metadata files for each customer. Core metadata rows are stored
 * and written to JSON through EDRMetaDataUtil. Customer and master metadata are handed to the
 * implementation returned by EDRApiFactoryProvider.getEDRDCMetaDataAPI. Each delegating method
 * catches and logs its own exceptions, so a failed step does not stop the caller's next step.
 */
package com.me.edr.framework.metadata;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

public class EDRMetaDataGenerator {
	private static EDRMetaDataGenerator handler;
	public static EDRMetaDataGenerator getInstance(){
		if(handler == null){
			handler = new EDRMetaDataGenerator();
		}
		return handler;
	}

	public String getClientDataEDRAbsolutePath(Long customerId){
		// For customer 5 on a non-SAS server this gives
		// <server.home>/webapps/DesktopCentral/client-data/5/edr.
		return EDRMetaDataUtil.getInstance().getDCWebAppParentDir()+ File.separator +getClientDataEDRContextPath(customerId);
	}
	
	public String getClientDataEDRContextPath(Long customerId){
		return EDRMetaDataConstants.CLIENT_DATA_FOLDER+File.separator + customerId +File.separator + EDRMetaDataConstants.EDR_FOLDER;
	}

	/**
	 * The row is stored first so that the regenerated JSON includes the new or changed file entry.
	 */
	public void updateAndGenerateEDRCoreMeta(String fileKey, String filePath, String fileName,Long customerId) {
		EDRMetaDataUtil.getInstance().addOrUpdateEDRCoreMetaData(fileKey,filePath,fileName,customerId);
		generateEDRCoreMeta(customerId);		
	}	
	
	public void generateEDRCoreMeta(Long customerId) {
		EDRMetaDataUtil.getInstance().generateEDRCoreClientMeta(customerId);
	}
	
	public void updateAndGenerateCustomerMetaJSON(String metaDataKey,Long customerId){
		try {
			// If no implementation is configured, the factory returns null. The resulting
			// NullPointerException is logged here, not thrown.
			EDRApiFactoryProvider.getEDRDCMetaDataAPI().updateAndGenerateCustomerMeta(metaDataKey,customerId);
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRMetaDataGenerator", exp);
		}
	}	
	
	protected void updateAndGenerateDCMasterMeta(Long customerId) {
		updateDCMasterRepository(customerId);
		generateDCMasterRepository(customerId);
	}
	
	/**
	 * Updates the DC master repository for the given customer
	 */
	protected void updateDCMasterRepository(Long customerId) {
		try {
			EDRApiFactoryProvider.getEDRDCMetaDataAPI().addOrUpdateMasterRepository(customerId);
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRMetaDataGenerator", exp);
		}		
	}
	
	protected void generateDCMasterRepository(Long customerId) {
		try {
			EDRApiFactoryProvider.getEDRDCMetaDataAPI().generateMasterMeta(customerId);
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRMetaDataGenerator", exp);
		}
	}
	
	private void removeAndGenerateCustomerMetaJSON(String metaDataKey,Long customerId) {
		try {
			EDRApiFactoryProvider.getEDRDCMetaDataAPI().removeAndGenerateCustomerMeta(metaDataKey,customerId);
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRMetaDataGenerator", exp);
		}
	}
	
	/**
	 * Runs for every customer in the database and creates the edr client data folder if it is
	 * missing. When a customer has core rows, generateEDRCoreMeta already regenerates the customer
	 * meta JSON, so the next call repeats that work; when there are none, that call is the only
	 * regeneration. A failure outside the delegated steps, such as reading customer ids or
	 * creating a folder, ends the loop for all remaining customers.
	 */
	public void generateDefaultEDRMetaData() {
		try {
			ArrayList<Long> customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
			for(Long customerID:customerIDs)
			{
				String edrClientDataAbsolutePath = getInstance().getClientDataEDRAbsolutePath(customerID);
		        if (!ApiFactoryProvider.getFileAccessAPI().isDirectory(edrClientDataAbsolutePath)) {
		            ApiFactoryProvider.getFileAccessAPI().createDirectory(edrClientDataAbsolutePath);
		        }
				getInstance().generateEDRCoreMeta(customerID);
				getInstance().updateAndGenerateCustomerMetaJSON(EDRMetaDataConstants.EDR_META_DATA_META_DATA_KEY,customerID);
			}
			EDRLogger.COMMON_LOGGER.log(Level.INFO, "EDR Meta Data generation completed ");
		
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in EDR Meta Data generation ", exp);
		}
		
	}

}
