package com.me.edr.core.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.addon.EDRSEMetaDataGenerator;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;

import java.util.logging.Level;

/**
 * Lazily created singleton; getInstance has no synchronization.
 */
public class EDRServiceUtil {

    private static EDRServiceUtil instance = null;

    public static EDRServiceUtil getInstance() {
        // Two threads calling this at the same time can each build their own instance.
        if (instance == null) {
            instance = new EDRServiceUtil();
        }
        return instance;
    }

    private EDRServiceUtil() {

    }

    /**
     * Function to Insert or Update EDR Agent version in the database
     *
     * @return true if the version was added or changed
     */
    public Boolean populateComponentInfo() {
        Boolean isChanged = false;
        // The version comes from configuration; a null value would throw a NullPointerException on
        // the next check, and that exception is not caught here.
        final String componentVersion = EDRApiFactoryProvider.getEDRUtilAPI().getEDRAgentVersionFromConf();
        try {
            // checking componentVersion value before inserting/updating in DB
            if (!componentVersion.equalsIgnoreCase("")) {
                // EDRServerInfo is read without a criteria and only its first row is used, so the
                // table is treated as holding one row.
                DataObject dataObject = SyMUtil.getPersistence().get("EDRServerInfo", (Criteria) null);
                // DB is empty so this is first entry
                if (dataObject.isEmpty()) {
                    Row edr = new Row("EDRServerInfo");
                    edr.set("WINDOWS_AGENT_VERSION", componentVersion);
                    dataObject.addRow(edr);
                    SyMUtil.getPersistence().add(dataObject);
                    isChanged = true;
                } else {
                    Row edr = dataObject.getFirstRow("EDRServerInfo");
                    String agentVersion = (String) edr.get("WINDOWS_AGENT_VERSION");
                    // Only if version differs then set isChanged as true
                    if (!agentVersion.equalsIgnoreCase(componentVersion)) {
                        edr.set("WINDOWS_AGENT_VERSION", componentVersion);
                        dataObject.updateRow(edr);
                        SyMUtil.getPersistence().update(dataObject);
                        isChanged = true;
                        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "[EDRServiceUtil] EDR Component : Upgrading EDR Component Version From : {0} To : {1}", new Object[]{agentVersion, componentVersion});
                    }
                }
            }
        } catch (DataAccessException e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Caught exception while adding EDR Server Info: ", e);
        }
        return isChanged;
    }

    /**
     * Function to get EDR agent version from the database
     *
     * @return the stored agent version, or an empty string if none is stored
     */
    public String getWindowsComponentVersionFromDB() {
        String agentVersion = "";
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("EDRServerInfo", (Criteria) null);
            // Only if data is available in DB then fetch the value
            if (!dataObject.isEmpty()) {
                Row edr = dataObject.getFirstRow("EDRServerInfo");
                // This can return null when the row exists but the column is unset.
                agentVersion = (String) edr.get("WINDOWS_AGENT_VERSION");
            }
        } catch (DataAccessException e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Caught exception while getting EDR Server Info: ", e);
        }
        return agentVersion;
    }

    /**
     * Function to invoke all the default generator functions
     *
     * @return true if the component version was added or changed
     */
    public Boolean generateDefaultFiles() {
        // Returns false whenever any step throws, even if the version was already written.
        Boolean isChanged = false;
        try {

            // Updating Current EDR Component Version in EDRServerInfo
            isChanged = EDRServiceUtil.getInstance().populateComponentInfo();

            // Invoking generateDefaultEDRMetaData to generate ServerComponent meta as well
            EDRMetaDataGenerator.getInstance().generateDefaultEDRMetaData();

            // Invoking generateEDRGlobalMetaOnStartup to generate Global Meta as well
            EDRSEMetaDataGenerator.getInstance().generateEDRGlobalMetaOnStartup();


            EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "Completed Default files generation");
        } catch (final Exception exp) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception occurred while generating default files", exp);
        }
        return isChanged;
    }
}
