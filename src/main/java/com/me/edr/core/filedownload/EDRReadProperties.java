package com.me.edr.core.filedownload;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.io.File;
import java.util.Properties;

/**
 * This class reads the EDR config property file and returns the
 * value of the key mentioned.
 */
public class EDRReadProperties {

    /**
     * Resolved once at class load from the server.home system property. If that property is unset,
     * the path starts with "null".
     */
    public static final String PRO_FILE_NAME = System.getProperty("server.home") + File.separator + "conf"
            + File.separator + "EDR" + File.separator + "edr-config.properties";

    private static EDRReadProperties propertie = null;

    /**
     * Lazy singleton with no locking, so concurrent first calls may create more than one instance.
     * The static methods do not need it.
     */
    public static EDRReadProperties getInstance() {
        if (propertie == null) {
            propertie = new EDRReadProperties();
        }
        return propertie;
    }

    /**
     * Wraps any read failure in an unchecked RuntimeException. A missing key still returns null.
     */
    public static String getPropertyValue(final String key) {
        try {
            return getUrl(key);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the value in the property file for the given key
     *
     * @param key property key to look up
     * @return the value of the key, or null if it is not present
     * @throws Exception if the property file cannot be read
     */
    public static String getUrl(final String key) throws Exception {
        // Reads the file again on every call, so edits to it take effect without a restart.
        final Properties prop = FileAccessUtil.readProperties(PRO_FILE_NAME);
        return (String) prop.get(key);
    }

}
