/*
 * Holds shared constants for the EDR module: logger names for EDRLogger, the EDR_Read, EDR_Write
 * and EDR_Admin names, engine names with matching int codes, resource and group codes with their
 * string forms, event setting defaults, and the cache key used by EDRCacheUtil.
 */
package com.me.edr.core.util;

public class EDRConstant {
	 
     /**
      * Each name is passed to Logger.getLogger in EDRLogger, so changing one moves that logger to
      * a different entry in the logging configuration.
      */
     public static final String EDR_COMMON_LOGGER = "EDRCommonLogger"; 
     public static final String EDR_HEALTH_LOGGER = "EDRHealthLogger";
     public static final String EDR_CHECK_IN_LOGGER = "EDRCheckInLogger";
     public static final String EDR_INCIDENT_LOGGER = "EDRIncidentLogger";
     public static final String EDR_DETECTION_LOGGER = "EDRDetectionLogger";
     public static final String EDR_EXCLUSION_LOGGER = "EDRExclusionLogger";
     public static final String EDR_COMPONENT_REGISTRATION_LOGGER = "EDRComponentRegistrationLogger";
     public static final String EDR_COMPONENT_INFO_LOGGER = "EDRComponentInfoLogger";
     public static final String EDR_ALERT_ARCHIVE_LOGGER = "EDRAlertArchiveLogger";
     public static final String EDR_ALERT_SUPPRESSION_LOGGER = "EDRAlertSuppressionLogger";
     public static final String EDR_EVENT_LOG_LOGGER = "EDREventLogLogger";
     public static final String EDR_MIGRATION_LOGGER="EDRMigrationLogger";
     public static final String EDR_READ = "EDR_Read";
     public static final String EDR_WRITE = "EDR_Write";
     public static final String EDR_ADMIN = "EDR_Admin";
         
     public static final String EDR_ADDON = "EDR";
     public static final String EDR_FOLDER = "EDR";
     public static final String EDR_MODULE_NAME = "EDR Mgmt";
     public static final String EDR_DOWNLOAD_CONF_FILE = "edr-download-details.conf";
     /**
      * getDaysSpanInMillis turns 60 into 60 × 86,400,000 = 5,184,000,000 ms, which is above the
      * int range, and that is why the method computes in long.
      */
     public static final int DEFAULT_EVENT_SETTING_DAYS_SPAN = 60;
     public static final String DEFAULT_EVENT_SETTING_MAIL_ID = "";
     public static final boolean DEFAULT_EVENT_SETTING_USER_MAIL_STATUS = false;
     public static final String EDR_EXCLUSION_MIGRATION = "EDRExclusionMigration";
     /**
      * The class name is held as text, so the compiler won't flag a rename or move of that class,
      * and this string has to be updated by hand.
      */
     public static final String EDR_EXCLUSION_MIGRATION_CLASS = "com.me.edr.core.service.EDRMigrationService";
     public static final int EDR_ENABLE_ALL = 0;
     public static final int EDR_DISABLE_ALL = 1;
     public static final int EDR_SELECTIVE_ENABLE = 2;
     public static final int EDR_SELECTIVE_DISABLE = 3;
     public static final String MEEDR_FOLDER = "edr";
     public static final String SUCCESS = "SUCCESS";
     public static final String INVALID_CONFIG_TYPE = "INVALID CONFIG TYPE";
     /**
      * The three names, their int codes 1 to 3 and the three *_MOB names line up engine by engine
      * and should be changed together.
      */
     public static final String RANSOMWARE_ENGINE = "Ransomware Engine";
     public static final String BEHAVIOR_ENGINE = "Behaviour Engine";
     public static final String ML_ENGINE = "ML Engine";
     public static final int RANSOMWARE_ENGINE_INT = 1;
     public static final int BEHAVIOR_ENGINE_INT = 2;
     public static final int ML_ENGINE_INT = 3;
     public static final String RANSOMWARE_ENGINE_MOB = "Ransomware Detection Engine";
     public static final String BEHAVIOR_ENGINE_MOB = "Behavior Detection Engine";
     public static final String ML_ENGINE_MOB = "DeepAV Engine";
     /**
      * Several unrelated constants below share the value 1, so a bare 1 can't tell them apart. The
      * *_STR constants repeat the int values as text, e.g. CG_RES 101 and CG_RES_STR "101", and
      * must stay in step with them.
      */
     public static final int STATIC_CG = 1;
     public static final int STATIC_UNIQUE_CG = 5;
     public static final int COMPUTER_CG = 1;
     public static final int WINDOWS_OS_PLATFORM = 1;
     public static final int COMPUTERS_CG_GROUP = 1;
     public static final int YET_TO_MANAGE=0;
     public static final int MANAGED=1;
     public static final int COMPUTER_RES = 1;
     public static final int CG_RES = 101;
     public static final String COMPUTER_RES_STR = "1";
     public static final String CG_RES_STR = "101";
     public static final String COMPUTER_STR = "0";
     public static final String STATIC_CG_STR = "1";
     public static final String STATIC_UNIQUE_CG_STR = "5";
     public static final int COMPONENT_MANAGED_DC_STATUS = 61;
     public static final int COMPONENT_UNINSTALL_DC_STATUS = 62;
     /**
      * EDRCacheUtil uses this as the org cache key for the behaviour id map.
      */
     public static final String EDR_IOA_ID = "EDRIOA_";
}
