/*
 * Holds the shared file names, folder names and metadata keys that the EDR metadata classes join
 * into paths and lookup keys. It has no behaviour of its own.
 */
package com.me.edr.framework.metadata;

import java.io.File;

public class EDRMetaDataConstants {
	
	public static final String EDR_PRODUCT_CONF = "edr-product.conf";
	/**
	 * The path is relative to the server home; on a system using '/' it is
	 * "conf/EDR/edr-product.conf".
	 */
	public static final String EDR_PRODUCT_CONF_PATH =  "conf"+File.separator+"EDR"+File.separator + EDR_PRODUCT_CONF;
	public static final String EDR_META_DATA = "edr-meta-data";
	public static final String EDR_META_DATA_FILE_NAME = "edr-meta.json";
	public static final String CONF_COMPONENT_VERSION="componentVersion";
	public static final String EDR_COMPONENT_ZIP = "edrComponent.zip";
	public static final String EDR_STANDALONE32_ZIP = "Standalone32.zip";
	public static final String EDR_STANDALONE64_ZIP = "Standalone64.zip";
	public static final String AGENT_FOLDER = "agent";
	/**
	 * First segment of the per-customer client data paths built in EDRMetaDataGenerator and
	 * EDRMetaDataUtil, for example "client-data/5/edr" for customer 5.
	 */
	public static final String CLIENT_DATA_FOLDER = "client-data";
	public static final String META_CHECKSUM_VALUE = "checksum_value";
	public static final String META_STANDALONE32_VALUE = "checksum_standalone32_value";
	public static final String META_STANDALONE64_VALUE = "checksum_standalone64_value";
	public static final String META_COMPONENT_VERSION = "component_version";
	public static final String EDR_FOLDER = "edr";
	/**
	 * CONF_FOLDER and CONF_EDR_FOLDER are joined under the server home by
	 * EDRMetaDataUtil.getEDRConfPath.
	 */
	public static final String CONF_FOLDER = "conf";
	public static final String CONF_EDR_FOLDER = "EDR";
	public static final String EDR_POLICY_FILE = "edr-policy.json";
	public static final String EDR_POLICY_REPO_NAME="edr-policy";
	public static final String EDR_POLICY_META = "EDRPolicyMeta";
	public static final String EDR_COMPONENT_META = "EDRComponentMeta";
	/**
	 * Holds the same string as EDR_META_DATA. This constant is the key passed whenever the
	 * customer meta JSON is regenerated.
	 */
	public static final String EDR_META_DATA_META_DATA_KEY ="edr-meta-data" ;
	public static final String ADDON_STATUS_META_DATA_KEY = "Addons-Status";
	public static final String EDR_RESOURCES_FILE = "edr-resources.json";
	public static final String EDR_RESOURCES_META = "EDRResourcesMeta";
	public static final String EDR_GLOBAL_SETTINGS_FILE = "edr-glb-settings.json";
	public static final String EDR_GLOBAL_SETTINGS_META = "EDRGlobalMeta";
	/**
	 * Name of the JSON file that EDRMetaDataUtil writes directly under client-data/<customerId>,
	 * not inside the edr subfolder.
	 */
	public static final String EDR_META_DATA_JSON = "edr-meta-data.json";
	public static final String ME_FW_AGENT_STATUS_CHANGE = "me-fw-agent";
	public static final String EDR_CLOUD_AV_POLICY_META = "EDRCloudAVPolicyMeta";
	public static final String EDR_CLOUD_AV_POLICY_FILE = "edr-cloudav-policy.json";

	
}
