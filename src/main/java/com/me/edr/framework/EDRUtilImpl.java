/*
 * Fills the EDR utility API for the on-premises server. Most methods return fixed answers: true,
 * false, empty maps, zero or empty JSON. Two append plain lines to files under the installation's
 * logs folder through appendToLog, and one posts usage data. One registers the custom-group and
 * licence listeners, and the download method throws. Write and post failures are logged rather
 * than thrown.
 */
package com.me.edr.framework;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupHandler;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.license.arw.EDRARWLicenseHandler;
import com.me.edr.core.listeners.EDRCGListener;
import com.me.edr.core.metrack.EDRDCMetrack;
import com.me.edr.core.util.EDRConfHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The on-premises implementation of the EDR utility API.
 */
public class EDRUtilImpl implements EDRUtilInterface {

    @Override
    public void addEventDataToLog(JSONArray aData, Float priority) {
        for (int i = 0; i < aData.length(); i++) {
            appendToLog("edr-event-data.log", priority + " " + aData.get(i));
        }
    }

    /**
     * The usage tracking of the on-premises server: EDRDCMetrack's data, built from the database,
     * is posted to the outside collection service as one record of the form "EDRUsageTracking".
     */
    @Override
    public void collectFeatureData() {
        try {
            JSONObject trackerJSON = new EDRDCMetrack().getEDRTrackerPropertiesAsJSON();
            EDRApiFactoryProvider.getEDRDetectionCollectorAPI().postDataToExternalService(Collections.singletonList(trackerJSON), 1, "EDRUsageTracking");
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[EDRUtilImpl] Unable to post the usage tracking data", exp);
        }
    }

    @Override
    public void addToZLogData(String scanInstanceId, Object[] existingDirValues) {
        // EDRComponentUpdateHandler passes a tracking text with an empty array, which writes a
        // line such as "EDR Data Tracking :: Component Status : Update Success []".
        appendToLog("edr-zlog-data.log", scanInstanceId + " " + Arrays.toString(existingDirValues));
    }

    @Override
    public JSONObject getEnvSpecificMETrack() {
        return new JSONObject();
    }

    @Override
    public boolean isEDRTasksAllowed() {
        return true;
    }

    @Override
    public void registerEnvSpecificListeners() {
        CustomGroupHandler.getInstance().addCustomGroupListener(new EDRCGListener());
        LicenseProvider.addLicenseListener(new EDRARWLicenseHandler());
    }

    @Override
    public boolean isSelectiveEnableActivated() {
        return false;
    }

    @Override
    public String getEDRAgentVersionFromConf() {
        return (String) EDRConfHandler.getInstance().getFromConf("edr.agent.version", "");
    }

    @Override
    public String getServerURL() {
        // The port comes from the edr.port system property, defaulting to 8020. The host is always
        // the loopback address, so the URL reaches only this machine.
        return "http://127.0.0.1:" + System.getProperty("edr.port", "8020");
    }

    /**
     * The on-premises server keeps no ARW grace period of its own.
     */
    @Override
    public Long getARWGraceExpiry() {
        return 0L;
    }

    @Override
    public Map<String, String> getCloudAVPolicyKeys() {
        return new HashMap<>();
    }

    @Override
    public boolean storeSuppressedAlerts() {
        return false;
    }

    @Override
    public DownloadStatus downloadSHA256FileWithCheckSumValidation(String server, String url, String downloadDir, Properties downloadProps, Properties proxyProps, SSLValidationType... sslValidationType) {
        // Throws on every call instead of returning a status, so callers on this server cannot
        // depend on downloads.
        throw new UnsupportedOperationException("No file downloads on this server");
    }

    @Override
    public Map<String, String> getCloudAVPolicyDetialsMap() {
        return new HashMap<>();
    }

    private void appendToLog(String fileName, String line) {
        try {
            // Rebuilt from the installation directory on each call, for example
            // <install>/logs/edr-zlog-data.log.
            File logFile = new File(SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + fileName);
            // Creates the logs folder when absent; CREATE with APPEND then makes the file on the
            // first write and adds to its end afterwards.
            logFile.getParentFile().mkdirs();
            // Each line is UTF-8 encoded and ends with the platform's line separator.
            Files.write(logFile.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[EDRUtilImpl] Unable to write " + fileName, exp);
        }
    }
}
