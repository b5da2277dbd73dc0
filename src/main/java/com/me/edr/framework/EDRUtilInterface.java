/*
 * Declares the utility operations that an EDR implementation supplies. Callers obtain it through
 * EDRApiFactoryProvider.getEDRUtilAPI, which loads the class configured under EDR_UTIL_API. Most
 * methods are abstract, and the default ones return a fixed neutral answer unless they are
 * overridden.
 */
package com.me.edr.framework;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public interface EDRUtilInterface {
	/**
	 * Unless overridden, this returns defaultValue unchanged, so the caller must pass the fallback
	 * it wants.
	 */
	public default String getProductResourceProperty(String key,String defaultValue ){return defaultValue;}
	void addEventDataToLog(JSONArray aData, Float priority);
	void collectFeatureData();
	void addToZLogData(String scanInstanceId,Object[] existingDirValues);
	JSONObject getEnvSpecificMETrack();
	boolean isEDRTasksAllowed();
    /**
     * Unless overridden, this accepts every list, including an empty or null one.
     */
    public default boolean validateUVH(List<Long> machineIds){return true;}	
	void registerEnvSpecificListeners();
	boolean isSelectiveEnableActivated();
	String getEDRAgentVersionFromConf();
	public default boolean addCloudAVResultToLog(){return false;}
	String getServerURL();
	Long getARWGraceExpiry();
	/**
	 * Unless overridden, the caller's defaultValue decides the answer for every key.
	 */
	public default boolean isKeyPatched(String key, boolean defaultValue) { return defaultValue; }
	Map<String,String> getCloudAVPolicyKeys();
	boolean storeSuppressedAlerts();
	DownloadStatus downloadSHA256FileWithCheckSumValidation(String server, String url, String downloadDir,
            Properties downloadProps, Properties proxyProps, SSLValidationType... sslValidationType);
	Map<String,String> getCloudAVPolicyDetialsMap();
}
