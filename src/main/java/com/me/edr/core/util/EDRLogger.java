/*
 * Creates the module's java.util.logging loggers once, under the names in EDRConstant, as shared
 * static fields. Logger.getLogger returns the same logger for the same name, so levels and
 * handlers come from whatever logging configuration targets those names.
 */
package com.me.edr.core.util;

import java.util.logging.Logger;

public class EDRLogger {
    
    public static final Logger COMMON_LOGGER = Logger.getLogger(EDRConstant.EDR_COMMON_LOGGER);
    
    /**
     * EDRServletRequest logs to this one when reading a request body fails.
     */
    public static final  Logger COMPONENT_REGISTRATION = Logger.getLogger(EDRConstant.EDR_COMPONENT_REGISTRATION_LOGGER);
    
    // detection log
    public static final  Logger DETECTION_LOGGER = Logger.getLogger(EDRConstant.EDR_DETECTION_LOGGER);
           
    public static final  Logger ALERT_ARCHIVE_LOGGER = Logger.getLogger(EDRConstant.EDR_ALERT_ARCHIVE_LOGGER);
           
    public static final  Logger HEALTH_LOGGER = Logger.getLogger(EDRConstant.EDR_HEALTH_LOGGER);
    
    public static final  Logger CHECK_IN_LOGGER = Logger.getLogger(EDRConstant.EDR_CHECK_IN_LOGGER);
    
    public static final  Logger INCIDENT_LOGGER = Logger.getLogger(EDRConstant.EDR_INCIDENT_LOGGER);
    
    public static final  Logger EXCLUSION_LOGGER = Logger.getLogger(EDRConstant.EDR_EXCLUSION_LOGGER);
    
    public static final  Logger COMPONENT_INFO_LOGGER = Logger.getLogger(EDRConstant.EDR_COMPONENT_INFO_LOGGER);
    
    public static final  Logger EVENT_LOG_LOGGER = Logger.getLogger(EDRConstant.EDR_EVENT_LOG_LOGGER);
    public static final  Logger MIGRATION_LOGGER = Logger.getLogger(EDRConstant.EDR_MIGRATION_LOGGER);
    
}
