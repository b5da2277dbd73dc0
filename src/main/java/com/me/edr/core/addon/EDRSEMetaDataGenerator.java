/*
 * Writes a customer's EDR meta files as JSON. edr-resources.json lists the selected computers and
 * static groups, and edr-glb-settings.json holds the add-on status. Each writer builds its JSON
 * and writes it to the customer's absolute client-data path through the file access API. It then
 * passes the matching context path and file name to
 * EDRMetaDataGenerator.updateAndGenerateEDRCoreMeta. Writer errors are logged and not rethrown.
 * generateEDRGlobalMetaOnStartup repeats the global write for every customer ID in the database.
 */
package com.me.edr.core.addon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRConstant;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRSEMetaDataGenerator {
    /**
     * Lazily created shared instance. The class keeps no other state.
     */
    private static EDRSEMetaDataGenerator edrSEMetaDataGenerator = null;

    public static EDRSEMetaDataGenerator getInstance() {
        if(edrSEMetaDataGenerator == null) {
            edrSEMetaDataGenerator = new EDRSEMetaDataGenerator();
        }
        return edrSEMetaDataGenerator;
    }

    /**
     * The resource list is read from the database only when enableType is 2. Any other value
     * writes an empty JSON object, so the file then lists no resources.
     */
    public void generateSEResourcesMeta(Long customerID, int enableType) {
        try {
            JSONObject edrResourcesJSON = new JSONObject();
            if(enableType == 2) {
                edrResourcesJSON = getSelectedResMeta(customerID);
            }
            generateEDRSelectedResourcesMeta(edrResourcesJSON, customerID);
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRSelectiveEnableHandler", e);
        }
    }

    public void generateEDRSelectedResourcesMeta(JSONObject edrResourcesJSON, long customerId) {
        try {
            // Both paths end in the same file name. The bytes are written to the absolute path,
            // and the context path is what gets handed to updateAndGenerateEDRCoreMeta.
            String absoluteFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRAbsolutePath(customerId)+File.separator+"edr-resources.json";
            String metaFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRContextPath(customerId)+File.separator+"edr-resources.json";
            // A failed write throws into the catch, so the core meta update is skipped for that
            // call.
            ApiFactoryProvider.getFileAccessAPI().writeFile(absoluteFilePath, edrResourcesJSON.toString().getBytes());
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRResourcesMeta",metaFilePath, "edr-resources.json", customerId);
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Caught exception while generateEDRResourceMeta: ", e);
        }
    }

    public void generateEDRGlobalMeta(long customerId) {
        try {
            JSONObject edrResourcesJSON = getEDRGlbSettingMeta(customerId);
            String absoluteFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRAbsolutePath(customerId)+File.separator+"edr-glb-settings.json";
            String metaFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRContextPath(customerId)+File.separator+"edr-glb-settings.json";
            ApiFactoryProvider.getFileAccessAPI().writeFile(absoluteFilePath, edrResourcesJSON.toString().getBytes());
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRGlobalMeta",metaFilePath, "edr-glb-settings.json", customerId);
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Caught exception while generateEDRGlobalMeta: ", e);
        }
    }

    private JSONObject getEDRGlbSettingMeta(long customerID) throws Exception {
        JSONObject edrGlbMeta = new JSONObject();
        // The integer add-on status is stored as a string under isAddonEnableForAll. A null status
        // throws on toString, and generateEDRGlobalMeta logs it.
        Integer edrAddonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
        edrGlbMeta.put("isAddonEnableForAll", edrAddonStatus.toString());
        return edrGlbMeta;
    }

    /**
     * One query left-joins EDRManagedResources to CustomGroup on RESOURCE_ID for the customer, so
     * each group's row arrives in the same DataObject. Computer resources go under key "0", static
     * groups under "1" and static unique groups under "5". Group resources of any other category
     * are dropped. For example, computer 101 and static group 7 give {"0":[101],"1":[7],"5":[]}.
     */
    public JSONObject getSelectedResMeta(long customerID) throws DataAccessException {
        JSONObject resMetaObj = new JSONObject();
        JSONArray comResArray = new JSONArray();
        JSONArray staticCGArray = new JSONArray();
        JSONArray staticUniqueCGArray = new JSONArray();
        JSONArray localCGArray = new JSONArray();
        SelectQuery sQ = new SelectQueryImpl(new Table("EDRManagedResources"));
        sQ.addSelectColumn(new Column("EDRManagedResources", "*"));
        sQ.addSelectColumn(new Column("CustomGroup", "*"));
        sQ.addJoin(new Join("EDRManagedResources", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        sQ.setCriteria(new Criteria(new Column("EDRManagedResources", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        DataObject dO = SyMUtil.getPersistence().get(sQ);
        Iterator comResIt = dO.getRows("EDRManagedResources",new Criteria(new Column("EDRManagedResources", "RESOURCE_TYPE"), EDRConstant.COMPUTER_RES_STR,QueryConstants.EQUAL));
        while(comResIt.hasNext()){
            comResArray.put(((Row)comResIt.next()).get("RESOURCE_ID"));
        }
        Iterator cgResIt = dO.getRows("EDRManagedResources",new Criteria(new Column("EDRManagedResources", "RESOURCE_TYPE"), EDRConstant.CG_RES_STR,QueryConstants.EQUAL));
        while(cgResIt.hasNext()) {
            long resID = (Long)((Row)cgResIt.next()).get("RESOURCE_ID");
            // A group resource with no CustomGroup row, such as a deleted group, is left out.
            Row cgRow = dO.getRow("CustomGroup", new Criteria(new Column("CustomGroup", "RESOURCE_ID"), resID,QueryConstants.EQUAL));
            if(cgRow == null) {
                continue;
            }
            int cgCategory = (Integer)cgRow.get("GROUP_CATEGORY");
            if(cgCategory == EDRConstant.STATIC_CG) {
                staticCGArray.put(resID);
            } else if(cgCategory == EDRConstant.STATIC_UNIQUE_CG) {
                staticUniqueCGArray.put(resID);
            }
        }
        resMetaObj.put("0", comResArray);
        resMetaObj.put("1",staticCGArray);
        resMetaObj.put("5",staticUniqueCGArray);
        return resMetaObj;
    }

    /**
     * Each customer's failure is logged inside generateEDRGlobalMeta, so one customer's error does
     * not stop the others. Only the customer ID lookup can throw SyMException out of this method.
     */
    public void generateEDRGlobalMetaOnStartup() throws SyMException {
        Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB().toArray(new Long[0]);
        for (Long customerID : customerIDs) {
            generateEDRGlobalMeta(customerID);
        }
    }
}
