/*
 * Finds and caches one implementation for each EDR service interface. Each getter first checks its
 * static field. On first use it asks getImplClassInstance for the class configured under a fixed
 * key, builds it by reflection and casts it to the expected type. Later calls return the cached
 * object, which stays shared by all callers for the life of the class.
 */
package com.me.edr.framework.factory;

import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.util.ProductClassLoader;
import com.me.edr.core.addon.handler.EDRAddonInterface;
import com.me.edr.core.detectioncollector.EDRDetectionCollectorInterface;
import com.me.edr.core.detectioncollector.EDRMalwareTrackerInterface;
import com.me.edr.core.filedownload.EDRFileDownloadInterface;
import com.me.edr.core.license.EDRPromoInterface;
import com.me.edr.core.scheduler.EDRSchedulerInterface;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.EDRAgentRequestInterface;
import com.me.edr.framework.EDRUtilInterface;
import com.me.edr.framework.metadata.EDRDCMetaDataInterface;

import java.util.logging.Level;

public class EDRApiFactoryProvider {

  	/**
  	 * Each field stays null until its getter finds an implementation. A null result is not cached,
  	 * so the lookup runs again on every call until one succeeds.
  	 */
  	private static EDRAgentRequestInterface edrAgentRequestInterface=null;
  	private static EDRDCMetaDataInterface edrDCMetaDataInterface=null;
  	private static EDRAddonInterface edrAddonInterface=null;
  	private static EDRPromoInterface edrPromoInterface=null;
  	private static EDRMalwareTrackerInterface edrMalwareTrackerInterface=null;
  	private static EDRDetectionCollectorInterface edrDetectionCollectorInterface=null;
  	private static EDRSchedulerInterface edrSchedulerInterface = null;
  	private static AbstractServiceImpl edrServiceInterface = null;
  	private static EDRFileDownloadInterface edrFileDownloadInterface = null;
  	private static EDRUtilInterface edrUtilInterface = null;
    public static EDRAgentRequestInterface getEdrAgentRequestAPI() {
        if(edrAgentRequestInterface == null) {
        	// The cast sits outside getImplClassInstance's try block. A configured class that does
        	// not implement the interface therefore throws ClassCastException to the caller
        	// instead of being logged.
        	edrAgentRequestInterface = (EDRAgentRequestInterface) getImplClassInstance("EDR_AGENT_REQUEST_API");
        }
        return edrAgentRequestInterface;
    }
 
    public static EDRDCMetaDataInterface getEDRDCMetaDataAPI() {
        if(edrDCMetaDataInterface == null) {
        	edrDCMetaDataInterface = (EDRDCMetaDataInterface) getImplClassInstance("EDR_DC_META_DATA_API");
        }
        return edrDCMetaDataInterface;
    }
    
    public static EDRAddonInterface getEDRAddonAPI() {
        if(edrAddonInterface == null) {
        	edrAddonInterface = (EDRAddonInterface) getImplClassInstance("EDR_ADDON_API");
        }
        return edrAddonInterface;
    }
    
    public static EDRPromoInterface getEDRPromoAPI() {
        if(edrPromoInterface == null) {
        	edrPromoInterface = (EDRPromoInterface) getImplClassInstance("EDR_PROMO_API");
        }
        return edrPromoInterface;
    }
    
    public static EDRMalwareTrackerInterface getEDRMalwareTrackerAPI() {
        if(edrMalwareTrackerInterface == null) {
        	edrMalwareTrackerInterface = (EDRMalwareTrackerInterface) getImplClassInstance("EDR_MALWARE_TRACKER_API");
        }
        return edrMalwareTrackerInterface;
    }
    public static EDRDetectionCollectorInterface getEDRDetectionCollectorAPI() {
        if(edrDetectionCollectorInterface == null) {
        	edrDetectionCollectorInterface = (EDRDetectionCollectorInterface) getImplClassInstance("EDR_DETECTION_COLLECTOR_API");
        }
        return edrDetectionCollectorInterface;
    }
    
    public static EDRSchedulerInterface getEdrSchedulerInterface(){
    	if(edrSchedulerInterface == null){
    		edrSchedulerInterface = (EDRSchedulerInterface) getImplClassInstance("EDR_SCHEDULER_API");
    	}
    	return edrSchedulerInterface;
    }
    
    /**
     * Unlike the other getters, this one returns the concrete AbstractServiceImpl base type rather
     * than an EDR interface.
     */
    public static AbstractServiceImpl getEDRServiceAPI(){
    	if(edrServiceInterface == null){
    		edrServiceInterface = (AbstractServiceImpl) getImplClassInstance("EDR_SERVICE_API");
    	}
    	return edrServiceInterface;
    }
    
    public static EDRFileDownloadInterface getEDRFileDownloadAPI() {
        if(edrFileDownloadInterface == null) {
        	edrFileDownloadInterface = (EDRFileDownloadInterface) getImplClassInstance("EDR_FILE_DOWNLOAD_API");
        }
        return edrFileDownloadInterface;
    }
    
    public static EDRUtilInterface getEDRUtilAPI() {
        if(edrUtilInterface == null) {
        	edrUtilInterface = (EDRUtilInterface) getImplClassInstance("EDR_UTIL_API");
        }
        return edrUtilInterface;
    }
    
    /**
     * Resolves the class name registered for implKey and builds it with its public no-argument
     * constructor. It returns null in three cases: no name is registered, the name is blank, or
     * loading or construction throws an Exception. In the last case the Exception is logged at
     * SEVERE with the class name, so callers must handle null.
     */
    public static Object getImplClassInstance(String implKey) {
        String classname = null;
        try {

            classname = ProductClassLoader.getSingleImplProductClass(implKey);

            // A name made only of whitespace counts as unset; for example, "  " returns null
            // without trying to load any class.
            if (classname == null || classname.trim().length() == 0) {
                return null;
            }

            // Class.newInstance passes on any checked exception that the constructor throws, and
            // the generic catch below logs it.
            return Class.forName(classname).newInstance();
        }
        catch (ClassNotFoundException ce) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"ClassNotFoundException  during Instantiation for"+classname,ce);
        }
        catch (InstantiationException ie) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"InstantiationException During Instantiation  for"+classname,ie);
        }
        catch (IllegalAccessException ie) {
        	EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"IllegalAccessException During Instantiation  for"+classname,ie);
        }
        catch (Exception ex) {
        	EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception During Instantiation  for"+classname,ex);
        }
        return null;
    }
}
