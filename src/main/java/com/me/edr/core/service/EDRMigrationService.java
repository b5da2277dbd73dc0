/*
 * A scheduled task that migrates stored exclusions into files once. It runs only when EDR tasks
 * are allowed and the EXCLUSION_MIGRATION parameter holds exactly the yet-to-start value. It
 * writes one exclusion JSON per collection configuration under the customer's exclusion directory,
 * writes exclusion-change.json, marks exclusion metadata as modified, and then generates the trash
 * JSON. Success is recorded only after both generation steps finish, and any exception records the
 * failure value instead. Since eligibility needs the exact yet-to-start value, later runs do
 * nothing once either outcome is stored or when the parameter is missing.
 */
package com.me.edr.core.service;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.config.EDRConfigurationBean;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.core.Exclusion.EDRExclusionHandler;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRMigrationService implements SchedulerExecutionInterface {

    /**
     * The key and status values of the migration flag, kept in the EDR parameter store; only the
     * yet-to-start value lets a run proceed.
     */
    static final String EXCLUSION_MIGRATION = "EXCLUSION_MIGRATION";
    static final String EXCLUSION_MIGRATION_YET_TO_START = "1";
    static final String EXCLUSION_MIGRATION_SUCCESS = "2";
    static final String EXCLUSION_MIGRATION_FAILURE = "3";

    private boolean isExclusionMigrationEligible() {
        return EXCLUSION_MIGRATION_YET_TO_START.equals(EDRParamHandler.getInstance().getEDRParam(EXCLUSION_MIGRATION));
    }

    // Generating Zip for the Exclusion Trash
    private void generateExclusionTrash(Long customerID) throws Exception {
        EDRExclusionHandler.getInstance().generateTrashJSON(customerID);
    }

    // Generating Zip for the Exclusions Per Policy
    private void generateExclusion(Long customerID) throws Exception {
        // Getting the Collection Config
        DataObject edrConfigDo = getEDRConfigForExclusion(customerID);
        // Getting the Exclusion Path
        String exclusionDir = EDRExclusionHandler.getInstance().getExclusionDirPath(customerID);
        // The bean only carries the file name, so each config's exclusions land at
        // exclusionDir/<EDR_CONFIG_ID>/edr-exclusion.json; for example, config 5 gives
        // exclusionDir/5/edr-exclusion.json.
        EDRConfigurationBean edrConfigurationBean = new EDRConfigurationBean();
        edrConfigurationBean.setCustomerID(customerID);
        edrConfigurationBean.setCollectionFileName("edr-exclusion.json");

        // With no collection config rows, nothing is written and no metadata is marked, yet the
        // caller still runs the trash step and records success.
        if (!edrConfigDo.isEmpty()) {
            // Iterating over Collection Config where exclusion is the config of interest
            Iterator edrConfigItr = edrConfigDo.getRows("EdrConfig");

            // Processing each Config's exclusions
            while (edrConfigItr.hasNext()) {
                Row edrConfig = (Row) edrConfigItr.next();
                Long edrCfgID = edrConfig.getLong("EDR_CONFIG_ID");
                // A fresh query is fetched for each config and narrowed by config ID and customer,
                // so each file holds only that config's exclusions.
                SelectQuery query = EDRExclusionHandler.getInstance().getEdrConfigSQ();
                query.setCriteria(EDRConfigHandler.getInstance().getCfgAndCustomerCriteria(edrCfgID, customerID));

                DataObject edrExclusionDo = SyMUtil.getPersistence().get(query);
                // Processing the Exclusions Per Policy and Generating the Exclusion File
                EDRExclusionHandler.getInstance().generateExclusionsJSON(edrExclusionDo, exclusionDir + File.separator + edrCfgID + File.separator + edrConfigurationBean.getCollectionFileName());
            }
            // Forming the Exclusion Change File
            JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(edrConfigDo);
            // The whole collection config DataObject is written as JSON, encoded with the platform
            // default charset.
            ApiFactoryProvider.getFileAccessAPI().writeFile(exclusionDir + File.separator + "exclusion-change.json", metaDataJSON.toString().getBytes());
            // Marking Exclusions as dirty to trigger zip generation
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("Exclusion_Modified", EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID) + File.separator + "exclusion-change.json", "exclusion-change.json", customerID);
        }
    }

    // Collecting Default Collection Config for the Exclusion
    private DataObject getEDRConfigForExclusion(Long customerID) throws Exception {
        // Collection config is looked up for the fixed exclusion config ID, not for every
        // configuration.
        return EDRConfigHandler.getInstance().getEdrCollectionConfig(customerID, EDRExclusionConstant.EXCLUSION_CONFIG_ID);
    }

    @Override
    public void executeTask(Properties properties) {
        // The scheduler properties are ignored.
        createPPMExclusionFiles();
    }

    public void createPPMExclusionFiles() {
        try {
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "EDR Migration Service Start");

            if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed() && isExclusionMigrationEligible()) {

                // Only the single customer returned here is migrated in a run.
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

                // Generating Zip for the Exclusions Per Policy
                generateExclusion(customerID);

                // Generating Zip for the Exclusion Trash
                generateExclusionTrash(customerID);

                EDRParamHandler.getInstance().addOrUpdateEDRParams(EXCLUSION_MIGRATION, EXCLUSION_MIGRATION_SUCCESS);
            }
        } catch (Exception exception) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in Migrating Exclusions", exception);
            // Storing the failure value makes the flag ineligible, so later runs do not retry on
            // their own.
            EDRParamHandler.getInstance().addOrUpdateEDRParams(EXCLUSION_MIGRATION, EXCLUSION_MIGRATION_FAILURE);
        }
    }
}
