/*
 * Keeps the EDR product properties in one static Properties object loaded when the class
 * initializes, so every caller and every instance shares it. Reads go straight to that object;
 * updateKeyValue changes it in memory and then rewrites the conf file under server.home with the
 * full current set.
 */
package com.me.edr.core.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.framework.metadata.EDRMetaDataConstants;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;

public class EDRConfHandler {
    private static EDRConfHandler instance = null;
    private static final Properties PROP = loadEDRConfProperties();

    public static EDRConfHandler getInstance() {
        if (instance == null) {
            instance = new EDRConfHandler();
        }
        return instance;
    }
    
    public Properties getEDRConfProperties(){
        return PROP;
    }

    public Object getFromConf(String key, Object defaultValue) {
        return PROP.getOrDefault(key, defaultValue);
    }

    /**
     * The in-memory value is set before the write, so it stays changed even if the write fails; a
     * missing server.home or an I/O error is logged and rethrown as a plain Exception. server.home
     * must end with a separator, because the relative path is appended to it directly.
     */
    public void updateKeyValue(String key, String value) throws Exception {
        try {
            PROP.setProperty(key, value);
            String serverHome = System.getProperty("server.home");
            serverHome = serverHome.replace("\\", "/");
            try (OutputStream confStream = Files.newOutputStream(Paths.get(serverHome + "conf/EDR/edr-product.conf"))) {
                PROP.store(confStream, null);
            }
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRConfHandler] Writing Key:{0} : Value:{1} in edr-product.conf", new Object[]{key, value});
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[EDRConfHandler] Caught exception while writing product property: ", exp);
            throw new Exception("Exception occurred while writing data into Server");
        }
    }

    /**
     * If reading fails, the error is logged and an empty Properties is returned, so lookups
     * through getFromConf fall back to their defaults.
     */
    private static Properties loadEDRConfProperties() {
        Properties props = new Properties();
        try {
            String fname = getEDRConfFilePath();
            props = FileAccessUtil.readProperties(fname);
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRConfHandler] Reading edr-product.conf");
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Caught exception while getting product property: ", ex);
        }
        return props;
    }

    private static String getEDRConfFilePath() throws Exception {
        return SyMUtil.getInstallationDir() + File.separator + EDRMetaDataConstants.EDR_PRODUCT_CONF_PATH;
    }
}
