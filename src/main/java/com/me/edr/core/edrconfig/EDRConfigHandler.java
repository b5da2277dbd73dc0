/*
 * Manages rows of the EdrConfig table and the files tied to them. It builds new config rows with a
 * generated ID and file path, stamps modification times, and soft-deletes rows by setting
 * IS_DELETED. It queries live or trashed rows by customer and config type, and reads config type
 * metadata from EDRConfigTypeMeta into a bean. A customer's trashed rows can be written to a
 * trash.json file, after which core metadata is regenerated with a relative reference path. The
 * methods that take a DataObject only change it in memory; none of them writes it through the
 * persistence layer, so the caller must do that.
 */
package com.me.edr.core.edrconfig;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigTypeBean;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRConfigHandler {
    private static EDRConfigHandler handler;

    /**
     * Creates the shared instance on first call and returns that same instance afterwards.
     */
    public static EDRConfigHandler getInstance() {
        if (handler == null) {
            handler = new EDRConfigHandler();
        }

        return handler;
    }

    /**
     * The returned row is not added to any DataObject, so the caller must add and persist it. For
     * example, filePath "cfg", a generated ID of 5 and fileName "a.json" give "cfg/5/a.json" on a
     * '/' platform; a null or empty fileName gives "cfg/5".
     */
    public Row createConfig(Long configTypeId, Long customerId, String filePath, String fileName) throws DataAccessException {
        Long time = SyMUtil.getCurrentTime();
        Row edrConfigData = new Row("EdrConfig");
        DataAccess.generateValues(edrConfigData);
        // The ID is read here, so generateValues must run first to fill EDR_CONFIG_ID before the
        // row is ever stored.
        String path = filePath + File.separator + edrConfigData.get("EDR_CONFIG_ID");
        if (fileName != null && fileName.length() != 0) {
            path = path + File.separator + fileName;
        }
        edrConfigData.set("MODIFIED_TIME", time);
        edrConfigData.set("CUSTOMER_ID", customerId);
        edrConfigData.set("CONFIG_TYPE_ID", configTypeId);
        edrConfigData.set("FILEPATH", path);
        return edrConfigData;
    }

    /**
     * Only the first EdrConfig row in the DataObject gets a new MODIFIED_TIME; an empty DataObject
     * is left untouched.
     */
    public void updateEdrConfig(DataObject updatedDO) throws DataAccessException {
        Long time = SyMUtil.getCurrentTime();
        if (!updatedDO.isEmpty()) {
            Row configDataRow = updatedDO.getRow("EdrConfig");
            configDataRow.set("MODIFIED_TIME", time);
            updatedDO.updateRow(configDataRow);
        }
    }

    public Criteria getCfgIDCriteria(Object collectionID) {
        return new Criteria(new Column("EdrConfig", "EDR_CONFIG_ID"), collectionID, QueryConstants.EQUAL);
    }

    /**
     * Both matches are ANDed, so a config ID that belongs to another customer matches nothing.
     */
    public Criteria getCfgAndCustomerCriteria(Object collectionId, Object customerID) {
        return (new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)).and(getCfgIDCriteria(collectionId));
    }

    /**
     * Selects every trashed row (IS_DELETED true) for one customer across all config types;
     * generateConfigTrashJSON serializes this result.
     */
    public DataObject getTrashJSONDO(Long customerID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EdrConfig"));
        query.addSelectColumn(new Column("EdrConfig", "*"));
        final Criteria isDeleteCri = new Criteria(Column.getColumn("EdrConfig", "IS_DELETED"), Boolean.TRUE, QueryConstants.EQUAL);
        final Criteria customerIDCri = new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        query.setCriteria(isDeleteCri.and(customerIDCri));
        return SyMUtil.getPersistence().get(query);
    }
    
    /**
     * Same as the customer-only overload, narrowed to a single config type.
     */
    public DataObject getTrashJSONDO(Long customerID, Long configTypeId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EdrConfig"));
        query.addSelectColumn(new Column("EdrConfig", "*"));
        final Criteria isDeleteCri = new Criteria(Column.getColumn("EdrConfig", "IS_DELETED"), Boolean.TRUE, QueryConstants.EQUAL);
        final Criteria customerIDCri = new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        final Criteria configTypeIDCri = new Criteria(Column.getColumn("EdrConfig", "CONFIG_TYPE_ID"), configTypeId, QueryConstants.EQUAL);      
        query.setCriteria(isDeleteCri.and(customerIDCri).and(configTypeIDCri));
        return SyMUtil.getPersistence().get(query);
    }
    
    /**
     * Returns the customer's rows of one config type whose IS_DELETED is not true. Any failure is
     * logged with its cause and rethrown as EDRCOMMON001; the thrown exception does not carry the
     * cause.
     */
    public DataObject getEdrCollectionConfig(Long customerID, Long configTypeID)
			throws EDRAPIException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("EdrConfig"));
		DataObject resultDO;
		try {
			Criteria labelCriteria = new Criteria(
					Column.getColumn("EdrConfig", "CONFIG_TYPE_ID"),
					configTypeID, QueryConstants.EQUAL);
			Criteria customerIDCriteria = new Criteria(
					Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL);
			Criteria deleteCriteria = new Criteria(
					Column.getColumn("EdrConfig", "IS_DELETED"), Boolean.TRUE,
					QueryConstants.NOT_EQUAL, false);
			query.setCriteria(labelCriteria.and(customerIDCriteria).and(
					deleteCriteria));
			query.addSelectColumn(Column.getColumn("EdrConfig", "*"));
			resultDO = SyMUtil.getPersistence().get(query);
			return resultDO;
		} catch (Exception ex) {
			EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE,
					"Caught exception while retrieving config meta data DO for  EDR_EXCLUSION ",
					ex);
			throw new EDRAPIException("EDRCOMMON001",
					"Exception while retrieving config meta data",
					new String[0]);
		}
	}
    
	/**
	 * Soft-deletes the first EdrConfig row of updatedDO by setting IS_DELETED and refreshing
	 * MODIFIED_TIME. collectionID only acts as a guard: null leaves the row unchanged, and its
	 * value is not used to pick the row.
	 */
	public void markAsTrashEdrConfig(DataObject updatedDO       ,Long collectionID ) throws EDRAPIException{
	    try {
	            Row collectionRow ;
                if (collectionID != null) {
                    collectionRow = updatedDO.getRow("EdrConfig");
                    collectionRow.set("IS_DELETED", true);
                    collectionRow.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
                    updatedDO.updateRow(collectionRow);
                    }
	        } catch (Exception ex) {
	            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Exception while mark the EDRConfig as Delete",ex);
	            throw new EDRAPIException("EDRCFG0001", "Exception while mark the EDRConfig as Delete", new String[0]);
	        }
	    }
	/**
	 * Returns the distinct folder paths for one config, each built as the client data parent dir
	 * plus the stored FILEPATH. Null FILEPATH values are skipped, and no matching row gives an
	 * empty list.
	 */
	public List getEdrCollectionFolders(  Long edrConfigId ) throws SyMException {
        Set<String> collectionFolders = new HashSet<String> ();
        try { 
        	String baseTblName="EdrConfig";
        	SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
        	Criteria criteria = new Criteria(Column.getColumn(baseTblName, "EDR_CONFIG_ID"), edrConfigId, QueryConstants.EQUAL);
        	query.setCriteria(criteria);
        	Column selCol =new Column(baseTblName, "FILEPATH");
        	selCol=selCol.distinct();
        	selCol.setColumnAlias("FILEPATH");
	        query.addSelectColumn(selCol);
	        // Read once before the loop; every result path is prefixed with it.
	        String parentDir = EDRMetaDataUtil.getInstance().getClientDataParentDir();
	        DMDataSetWrapper ds;
	        try {
	        	ds = DMDataSetWrapper.executeQuery(query);
	            
	            while (ds.next()) {
	            			Object value = ds.getValue("FILEPATH");
							if (value != null) {
								collectionFolders.add(parentDir
										+ File.separator + value);
							}
	            }
	        }
	    catch(Exception exception){
	    	// The SyMException thrown here is still inside the outer try, so the outer catch wraps
	    	// it again; callers see code 1002 for query failures.
	    	EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "getEdrCollectionFolders:Caught exception while retrieving collection folders for edrConfig id: {0} : {1}", new Object[]{edrConfigId, exception});
            throw new SyMException(1001,"getEdrCollectionFolders:Exception occurred while retrieving collection folders", exception);          
         }
        }
        catch(Exception exception) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "getEdrCollectionFolders:Caught exception while retrieving collection folders for given edrConfig id {0} : {1}", new Object[]{edrConfigId, exception});
            throw new SyMException(1002,exception.getMessage(),exception.fillInStackTrace());
       }

	    return new ArrayList(collectionFolders);
	}
	
	/**
	 * Deletes each listed directory that exists and skips paths that are missing. Elements must be
	 * Strings because of the cast. The first failure stops the loop, leaving later paths in place,
	 * and is rethrown as EDRCFG0001.
	 */
	public void deleteCollectionMetaDataFolders(  List collFolders) throws EDRAPIException{
	    try {
	    	for(int i=0 ;i<collFolders.size();i++) {
	    		String folderName=(String)collFolders.get(i);
	    		  if(ApiFactoryProvider.getFileAccessAPI().isFileExists(folderName)){            
	     	    		 ApiFactoryProvider.getFileAccessAPI().deleteDirectory(folderName);
	     	    	 }	
	    	}
	        
	        } catch (Exception ex) {
	            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Exception while deleting EDR collection meta folder",ex);
	            throw new EDRAPIException("EDRCFG0001", "Exception while deleting collection EDR meta folder", new String[0]);
	        }
	    }
	   

	
	/**
	 * Relative path used as the reference in metadata, for example "client-data/7/edr" for
	 * customer 7 on a '/' platform.
	 */
	public String getEdrConfigMetaFilePath(Long customerID ) {
		return "client-data"+ File.separator +customerID +File.separator + "edr" ;
	}
	
	/**
	 * Writes the trashed rows as JSON to the absolute path, then registers the relative path with
	 * the metadata generator. When there are no trashed rows it returns FALSE and writes nothing,
	 * so an existing trash.json stays as it was.
	 */
	public Boolean generateConfigTrashJSON(final Long customerID) throws Exception {
        final String filePath = EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(customerID) + File.separator + "edr" + File.separator + "trash.json";
        final DataObject dataObj = this.getTrashJSONDO(customerID);
        if (!dataObj.isEmpty()) {
            final JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(dataObj);
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, metaDataJSON.toString().getBytes());
            String refFilepath = handler.getEdrConfigMetaFilePath(customerID) + File.separator + "trash.json";
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRTrashMetaData", refFilepath, "trash.json", customerID);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
	/**
	 * Returns null when no type row matches; otherwise builds the bean from the first matching
	 * row. Errors are logged and rethrown as EDRCOMMON001.
	 */
	public EDRConfigTypeBean getEdrConfigType(Long configTypeID )
			throws EDRAPIException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("EDRConfigTypeMeta"));
		DataObject resultDO;
		try {
			Criteria labelCriteria = new Criteria(
					Column.getColumn("EDRConfigTypeMeta", "CONFIG_TYPE_ID"),
					configTypeID, QueryConstants.EQUAL);		
			query.setCriteria(labelCriteria);
			query.addSelectColumn(Column.getColumn("EDRConfigTypeMeta", "*"));
			resultDO = SyMUtil.getPersistence().get(query);						
			if(  resultDO.isEmpty()) {
				return null;
			}
			Row row =  resultDO.getFirstRow("EDRConfigTypeMeta");
			return populateEdrConfigType(row);
		} catch (Exception ex) {
			EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE,
					"Caught exception while retrieving config meta data DO for  EDRConfigTypeMeta ",
					ex);
			throw new EDRAPIException("EDRCOMMON001",
					"Exception while retrieving config type meta",
					new String[0]);
		}
	}
	/**
	 * Copies the type columns one-to-one into a new bean with no conversion beyond the Row
	 * getters.
	 */
	private EDRConfigTypeBean populateEdrConfigType(Row row) {
		
		EDRConfigTypeBean edrConfigTypeBean=new EDRConfigTypeBean();
		edrConfigTypeBean.setConfigTypeID(row.getLong("CONFIG_TYPE_ID"));
		edrConfigTypeBean.setConfigName(row.getString("CONFIG_NAME"));
		edrConfigTypeBean.setConfigDesc(row.getString("CONFIG_DESC"));
		edrConfigTypeBean.setConfigFolderName(row.getString("CONFIG_FOLDER_NAME"));
		edrConfigTypeBean.setConfigFileName(row.getString("CONFIG_FILE_NAME"));
		edrConfigTypeBean.setSingleton(row.getBoolean("SINGLETON"));
		return edrConfigTypeBean;		
	}

}
