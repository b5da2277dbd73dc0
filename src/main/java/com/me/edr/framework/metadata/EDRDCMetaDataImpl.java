package com.me.edr.framework.metadata;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.edr.core.util.EDRLogger;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * The on-premises meta data repositories that agents poll. A customer's meta file
 * (client-data/<customer>/meta-data.json) lists the module meta files of that customer, such as
 * edr-meta-data.json; the master meta file (client-data/meta-data.json) lists the customers' meta
 * files. Each entry holds the file's path under the web application folder and its modified time,
 * so an agent fetches a file again only when its time moved.
 */
public class EDRDCMetaDataImpl implements EDRDCMetaDataInterface {

    private static final String META_FILE = "meta-data.json";

    @Override
    public void updateAndGenerateCustomerMeta(String fileKey, Long customerId) throws Exception {
        // For key K and customer 5, the entry points at <client data folder>/5/K.json.
        updateEntry(getCustomerMetaRelPath(customerId), fileKey, getCustomerRelDir(customerId) + File.separator + fileKey + ".json");
    }

    @Override
    public void removeAndGenerateCustomerMeta(String fileKey, Long customerId) throws Exception {
        // Removing a key that is not there still rewrites the file unchanged.
        updateEntry(getCustomerMetaRelPath(customerId), fileKey, null);
    }

    @Override
    public void addOrUpdateMasterRepository(Long customerId) throws Exception {
        // The master entry is keyed by the customer id as text.
        updateEntry(getMasterMetaRelPath(), String.valueOf(customerId), getCustomerMetaRelPath(customerId));
    }

    /**
     * Writes the customer's meta file again with the current modified times of its files, then
     * the customer's entry in the master meta file.
     */
    @Override
    public void generateMasterMeta(Long customerId) throws Exception {
        JSONObject customerMeta = readMeta(getCustomerMetaRelPath(customerId));
        // Iterates over a copy read once, while updateEntry reads and writes the file again for
        // every key.
        for (Iterator<String> keys = customerMeta.keys(); keys.hasNext();) {
            String key = keys.next();
            updateEntry(getCustomerMetaRelPath(customerId), key, customerMeta.getJSONObject(key).getString("file_path"));
        }
        // Written after every customer entry, so the master records the customer meta file's last
        // modified time.
        addOrUpdateMasterRepository(customerId);
    }

    /**
     * Puts (or, with a null file, removes) one entry of a meta file and writes the file.
     */
    private void updateEntry(String metaRelPath, String key, String fileRelPath) throws Exception {
        JSONObject meta = readMeta(metaRelPath);
        if (fileRelPath == null) {
            meta.remove(key);
        } else {
            File file = new File(getWebAppDir(), fileRelPath);
            // lastModified gives 0 for a file that does not exist, so a missing file is listed
            // with modified_time 0.
            meta.put(key, new JSONObject().put("file_path", fileRelPath).put("modified_time", file.lastModified()));
        }
        // Encoded with the platform's default charset.
        ApiFactoryProvider.getFileAccessAPI().writeFile(getWebAppDir() + File.separator + metaRelPath, meta.toString().getBytes());
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[METADATA] {0} updated for {1}", new Object[]{metaRelPath, key});
    }

    private JSONObject readMeta(String metaRelPath) throws Exception {
        String path = getWebAppDir() + File.separator + metaRelPath;
        // A missing meta file reads as empty, so the first update creates it.
        return ApiFactoryProvider.getFileAccessAPI().isFileExists(path) ? new JSONObject(ApiFactoryProvider.getFileAccessAPI().readFileIntoString(path)) : new JSONObject();
    }

    private String getWebAppDir() {
        return EDRMetaDataUtil.getInstance().getDCWebAppParentDir();
    }

    private String getCustomerRelDir(Long customerId) {
        return EDRMetaDataConstants.CLIENT_DATA_FOLDER + File.separator + customerId;
    }

    private String getCustomerMetaRelPath(Long customerId) {
        return getCustomerRelDir(customerId) + File.separator + META_FILE;
    }

    private String getMasterMetaRelPath() {
        return EDRMetaDataConstants.CLIENT_DATA_FOLDER + File.separator + META_FILE;
    }
}
