/*
 * Keeps EDR core file metadata in the EDRMetaData table, keyed by customer and file key, and
 * writes it out as a per-customer JSON file under the web application's client-data folder.
 * addOrUpdateEDRCoreMetaData inserts or updates one row. generateEDRCoreClientMeta reads all of a
 * customer's rows, writes the JSON, and then has EDRMetaDataGenerator refresh the customer meta.
 * The path helpers build base directories from the server.home property, depending on whether the
 * deployment is SAS.
 */
package com.me.edr.framework.metadata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;

import java.io.File;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRMetaDataUtil {
	private static EDRMetaDataUtil metaDataUtil = null;
	public static EDRMetaDataUtil getInstance(){
		if(metaDataUtil == null){
			metaDataUtil = new EDRMetaDataUtil();
		}
		return metaDataUtil;
	}
	
	/**
	 * With server.home set to "/opt/app", a SAS deployment gives "/opt" and any other gives
	 * "/opt/app/webapps/DesktopCentral". If the property is unset, the SAS branch throws
	 * NullPointerException from new File, and the other branch builds a path that starts with
	 * "null".
	 */
	public String getDCWebAppParentDir() {
		String baseDir = System.getProperty("server.home");
		if(CustomerInfoUtil.getInstance().isSAS())
        	baseDir = new File(baseDir).getParent();
        else
        	baseDir = baseDir + File.separator + "webapps" + File.separator + "DesktopCentral";
		
		return baseDir;
	}
	
	public void updateAndGenerateEDRCoreMetaData(String fileKey, String filePath, String fileName, Long customerId) {
		try {			
			addOrUpdateEDRCoreMetaData(fileKey,filePath,fileName,customerId);
			generateEDRCoreClientMeta(customerId);			
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[METADATA] Exception occurred in EDRMetaDataGenerator", exp);
		}
	}
	
	public String getEDRClientDataParentDir(Long customerId) {
		return getDCWebAppParentDir() + File.separator + EDRMetaDataConstants.CLIENT_DATA_FOLDER + File.separator + customerId;
	}
	
	/**
	 * Inserts or updates the row matching fileKey and customerId. MODIFIED_TIME is refreshed on
	 * every call, even when no other value changes. If the lookup failed and returned null, the
	 * isEmpty call throws, and the error is only logged.
	 */
	public void addOrUpdateEDRCoreMetaData(String fileKey, String filePath, String fileName,Long customerId) {		
		try {
			DataObject resultDO = getEDRCoreMetaData(fileKey,customerId);
			EDRLogger.COMMON_LOGGER.log(Level.INFO, "[METADATA] EDR MetaData File Name : {0}", new Object[]{fileKey});
			if(resultDO.isEmpty()) {  
				Row metaDataRow = new Row("EDRMetaData");
				metaDataRow.set("FILE_KEY", fileKey);
				metaDataRow.set("FILE_PATH", filePath);
				metaDataRow.set("FILE_NAME", fileName);
				metaDataRow.set("MODIFIED_TIME",SyMUtil.getCurrentTime());
				metaDataRow.set("CUSTOMER_ID",customerId);
				resultDO.addRow(metaDataRow);			
				
				EDRDBUtil.getPersistenceLite().add(resultDO);
			} else {
				// getRow returns the first EDRMetaData row, so if several rows share this key,
				// only one is updated.
				Row metaDataRow = resultDO.getRow("EDRMetaData");
				metaDataRow.set("FILE_KEY", fileKey);
				metaDataRow.set("FILE_PATH", filePath);
				metaDataRow.set("FILE_NAME", fileName);
				metaDataRow.set("MODIFIED_TIME",SyMUtil.getCurrentTime());
				metaDataRow.set("CUSTOMER_ID",customerId);
				resultDO.updateRow(metaDataRow);
				
				EDRDBUtil.getPersistenceLite().update(resultDO);  
			}
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[METADATA] Exception occurred in EDRMetaDataUtil while updating MetaData", exp);
		}
	}
	
	private DataObject getEDRCoreMetaData(String fileKey,Long customerId) {
		DataObject dataObject = null;
		
		try {
			Criteria customerCriteria = new Criteria(Column.getColumn("EDRMetaData", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL,false);
			Criteria fileKeyCriteria = new Criteria(Column.getColumn("EDRMetaData", "FILE_KEY"),fileKey,QueryConstants.EQUAL,false);
			// Both criteria must match. On any exception this returns null instead of an empty
			// DataObject.
			dataObject = EDRDBUtil.getPersistenceLite().get("EDRMetaData",fileKeyCriteria.and(customerCriteria));			
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[METADATA] Exception occurred in EDRMetaDataUtil while adding Criteria MetaData", exp);
		}
		
		return dataObject;
	}
	
	/**
	 * When the customer has no rows, nothing is written and the customer meta is not refreshed.
	 * Otherwise the rows are converted to JSON, and the array the converter puts under
	 * "edrmetadata" is wrapped as {"metadata":[...]}. The result is written to
	 * client-data/<customerId>/edr-meta-data.json.
	 */
	public void generateEDRCoreClientMeta(Long customerId) {
		try {
			DataObject dataObject = EDRDBUtil.getPersistenceLite().get("EDRMetaData",getEDRCoreMetaCustomerCriteria(customerId));
			if(!dataObject.isEmpty()){
				String filePath = getEDRCoreMetaJsonFilePath(customerId);
				JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(dataObject);		
				JSONArray metaDataArray = metaDataJSON.getJSONArray("edrmetadata");
				JSONObject metaJSON = new JSONObject().put("metadata",metaDataArray);			
				// getBytes encodes with the platform default charset.
				ApiFactoryProvider.getFileAccessAPI().writeFile(filePath,metaJSON.toString().getBytes());
				EDRMetaDataGenerator.getInstance().updateAndGenerateCustomerMetaJSON(EDRMetaDataConstants.EDR_META_DATA_META_DATA_KEY, customerId);
			}	
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[METADATA] Exception occurred in EDRMetaDataUtil", exp);
		}
	}

	private Criteria getEDRCoreMetaCustomerCriteria(Long customerId) {
		return new Criteria(Column.getColumn("EDRMetaData", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL,false);
	}

	public String getEDRCoreMetaJsonFilePath(Long customerId) {
		String metaDataDirPath = getEDRClientDataParentDir(customerId);
		return metaDataDirPath + File.separator + EDRMetaDataConstants.EDR_META_DATA_JSON;
	}
	
	/**
	 * Unlike the path helpers above, this takes the server home from the util API rather than from
	 * the server.home property.
	 */
	public String getEDRConfPath() {
		return ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + EDRMetaDataConstants.CONF_FOLDER + File.separator + EDRMetaDataConstants.CONF_EDR_FOLDER;
	}
	
	/**
	 * Computes the same directory as getDCWebAppParentDir, and also logs the server.home value it
	 * started from.
	 */
	public String getClientDataParentDir() {		
		String baseDir = System.getProperty("server.home");
		EDRLogger.COMMON_LOGGER.log(java.util.logging.Level.INFO, "Server Home from System props: {0} ", new Object[]{baseDir});
        if(CustomerInfoUtil.getInstance().isSAS()) {
        	baseDir = new File(baseDir).getParent();
        }else{
        	baseDir = baseDir + File.separator + "webapps" + File.separator + "DesktopCentral";
        }  
		return baseDir;
	}
	
	/**
	 * Returns a relative path with no base directory, for example "client-data/5/edr/exclusion" on
	 * a system using '/'.
	 */
	public String getEdrMetaFilePath(Long customerID) {
		return EDRMetaDataConstants.CLIENT_DATA_FOLDER+File.separator+customerID + File.separator + EDRMetaDataConstants.EDR_FOLDER +File.separator+"exclusion";
	}

}
