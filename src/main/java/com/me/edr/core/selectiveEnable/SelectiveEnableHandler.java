/*
 * Each configuration lives twice: as an EdrConfig row and as a JSON file under that row's
 * FILEPATH, written and read by one shared Jackson mapper. Add and update both end in
 * writeConfigFile, which also refreshes the core meta entry. Get, update and delete first go
 * through getConfigDO, so an unknown or trashed id throws before any file is touched.
 */
package com.me.edr.core.selectiveEnable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.config.EDRConfigTypeBean;
import com.me.edr.api.v1.model.config.EDRSelectiveEnableConfigBean;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;
import java.util.logging.Level;

/**
 * Keeps a customer's configurations of a type from EDRConfigTypeMeta: an EdrConfig row each, whose
 * data is the type's file in the config's folder (client-data/<customer>/edr/<type folder>/<id>)
 * for the agents. A singleton type holds one configuration per customer.
 */
public class SelectiveEnableHandler {

    private static SelectiveEnableHandler handler = null;
    /**
     * One mapper serves every read and write; data is stored as JSON bytes and read back as a
     * generic Object, so maps and lists come back rather than typed beans.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static SelectiveEnableHandler getInstance() {
        if (handler == null) {
            handler = new SelectiveEnableHandler();
        }
        return handler;
    }

    /**
     * Adding to a singleton type that already has a configuration replaces that one's data.
     */
    public void addEdrConfig(EDRSelectiveEnableConfigBean configBean, EDRConfigTypeBean typeBean) throws Exception {
        DataObject existingDO = EDRConfigHandler.getInstance().getEdrCollectionConfig(typeBean.getCustomerID(), typeBean.getConfigTypeID());
        // Boolean.TRUE.equals treats a null singleton flag as false, so such a type gets a new
        // configuration on every add.
        if (Boolean.TRUE.equals(typeBean.getSingleton()) && !existingDO.isEmpty()) {
            // Only the first existing row is reused, and the caller's config id is overwritten
            // with it before the update path runs.
            configBean.setConfigID(existingDO.getFirstRow("EdrConfig").getLong("EDR_CONFIG_ID"));
            updateEdrConfig(configBean, typeBean);
            return;
        }
        String typeFolder = EDRConfigHandler.getInstance().getEdrConfigMetaFilePath(typeBean.getCustomerID()) + File.separator + typeBean.getConfigFolderName();
        // The row is persisted before the file is written, because the file's location is built
        // from the FILEPATH this row carries.
        Row configRow = EDRConfigHandler.getInstance().createConfig(typeBean.getConfigTypeID(), typeBean.getCustomerID(), typeFolder, null);
        // New rows are set explicitly to not deleted, since getConfigDO finds only rows whose
        // IS_DELETED is not true.
        configRow.set("IS_DELETED", false);
        DataObject configDO = new WritableDataObject();
        configDO.addRow(configRow);
        SyMUtil.getPersistence().add(configDO);
        // Runs after the row is added, so a failed write leaves the row in place without its file.
        writeConfigFile(configRow, configBean.getData(), typeBean);
    }

    /**
     * The configuration with its data as stored in its file.
     */
    public Object getEdrConfig(EDRConfigTypeBean typeBean, Long configID) throws Exception {
        Row configRow = getConfigDO(typeBean, configID).getFirstRow("EdrConfig");
        EDRSelectiveEnableConfigBean configBean = new EDRSelectiveEnableConfigBean();
        configBean.setConfigID(configID);
        // The file is read fresh on each call and the row supplies only its path, so a missing or
        // malformed file makes readValue throw.
        configBean.setData(MAPPER.readValue(new File(getConfigFilePath(configRow, typeBean)), Object.class));
        return configBean;
    }

    public void updateEdrConfig(EDRSelectiveEnableConfigBean configBean, EDRConfigTypeBean typeBean) throws Exception {
        DataObject configDO = getConfigDO(typeBean, configBean.getConfigID());
        // Whatever the handler changes in the data object is saved by the persistence update
        // before the file is rewritten with the caller's data.
        EDRConfigHandler.getInstance().updateEdrConfig(configDO);
        SyMUtil.getPersistence().update(configDO);
        writeConfigFile(configDO.getFirstRow("EdrConfig"), configBean.getData(), typeBean);
    }

    /**
     * Moves the configuration to the trash (trash.json) and removes its folder.
     */
    public void deleteEdrConfig(EDRConfigTypeBean typeBean, Long configID) throws Exception {
        DataObject configDO = getConfigDO(typeBean, configID);
        EDRConfigHandler.getInstance().deleteCollectionMetaDataFolders(EDRConfigHandler.getInstance().getEdrCollectionFolders(configID));
        EDRConfigHandler.getInstance().markAsTrashEdrConfig(configDO, configID);
        SyMUtil.getPersistence().update(configDO);
        // Regenerated for the whole customer after the row is marked and saved, so the trash file
        // includes this deletion.
        EDRConfigHandler.getInstance().generateConfigTrashJSON(typeBean.getCustomerID());
    }

    /**
     * Throws when the customer has no such configuration of the type (or it is in the trash).
     */
    private DataObject getConfigDO(EDRConfigTypeBean typeBean, Long configID) throws Exception {
        // All three conditions must match, so a real id that belongs to another type or another
        // customer is rejected just like an unknown one.
        Criteria criteria = EDRConfigHandler.getInstance().getCfgAndCustomerCriteria(configID, typeBean.getCustomerID())
                .and(new Criteria(new Column("EdrConfig", "CONFIG_TYPE_ID"), typeBean.getConfigTypeID(), QueryConstants.EQUAL))
                .and(new Criteria(new Column("EdrConfig", "IS_DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        DataObject configDO = SyMUtil.getPersistence().get("EdrConfig", criteria);
        if (configDO.isEmpty()) {
            throw new Exception("No configuration " + configID + " of type " + typeBean.getConfigTypeID() + " for customer " + typeBean.getCustomerID());
        }
        return configDO;
    }

    private String getConfigFilePath(Row configRow, EDRConfigTypeBean typeBean) {
        // For example, a FILEPATH of 5/edr/policy/12 and a file name of config.json give
        // <client-data parent>/5/edr/policy/12/config.json.
        return EDRMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + configRow.getString("FILEPATH") + File.separator + typeBean.getConfigFileName();
    }

    /**
     * Writes the data to the configuration's file and points the type's core meta entry at it.
     */
    private void writeConfigFile(Row configRow, Object data, EDRConfigTypeBean typeBean) throws Exception {
        ApiFactoryProvider.getFileAccessAPI().writeFile(getConfigFilePath(configRow, typeBean), MAPPER.writeValueAsBytes(data));
        EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta(typeBean.getConfigName(), configRow.getString("FILEPATH"), typeBean.getConfigFileName(), typeBean.getCustomerID());
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "Configuration {0} of type {1} written", new Object[]{configRow.get("EDR_CONFIG_ID"), typeBean.getConfigName()});
    }
}
