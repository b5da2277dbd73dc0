/*
 * Collects EDR usage and health figures for one customer into two parallel stores: a Properties
 * map with JSON text values and a JSONObject with nested JSON values. getEDRTrackerProperties is
 * the entry point; it fills both stores through a fixed series of add methods that each look up
 * one area (detections, components, policy, evaluation, health, promotion, errors, exclusions,
 * NGAV policy, ARW license, cleanup, dynamic files) from a handler singleton. Most add methods
 * catch their own exceptions and log them, so a failing area is left out while the later areas
 * still run. getEDRTrackerPropertiesAsJSON runs the same collection and returns the JSON store
 * instead.
 */
package com.me.edr.core.metrack;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.edr.api.v1.model.common.EDRProductMetaBean;
import com.me.edr.api.v1.model.component.EDRComponentCleanupBean;
import com.me.edr.api.v1.model.component.EDRDynamicFileDataBean;
import com.me.edr.api.v1.model.detection.EDRDetectionPolicyBean;
import com.me.edr.api.v1.model.detection.EDRDetectionStatusBean;
import com.me.edr.api.v1.model.detection.EDRExclusionStatusBean;
import com.me.edr.core.addon.handler.EDRCoreAddonHandler;
import com.me.edr.core.detection.beanHandler.EDRExclusionHandler;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.evaltracker.EDREvalTrackerHandler;
import com.me.edr.core.health.EDRHealthTrackingHandler;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.policy.EDRPolicyHandler;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRDCMetrack {

    /**
     * Recreated at the start of each collection run when it already holds entries, so each run
     * starts from an empty map; values are always strings because Properties.setProperty rejects
     * null.
     */
    private Properties edrIncidentTrackerProperties = new Properties();
    /**
     * Never recreated, so a new run overwrites keys of the same name and keeps any key that the
     * new run does not write.
     */
    private JSONObject edrMETrackDetailsJSON = new JSONObject();
    /**
     * Used only as the source-class label in the start-of-tracking log line.
     */
    private String sourceClass = "MEDCTrackerEdrImpl";

    /**
     * Returns the JSON store even when collection throws, so the caller may get a partly filled or
     * empty object; an unchecked exception escaping getEDRTrackerProperties, such as one from the
     * NGAV policy lookup that sits outside its try block, is caught and logged here.
     */
    public JSONObject getEDRTrackerPropertiesAsJSON() {
        try {
            getEDRTrackerProperties();
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while getting METrackData", exp);
        }
        return edrMETrackDetailsJSON;
    }


    public Properties getEDRTrackerProperties() {
        try {

            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            SyMLogger.info(EDRLogger.COMMON_LOGGER, sourceClass, "getProperties", "EDR METracking starts...");
            // Replacing the map, rather than clearing it, means any caller still holding the
            // previous run's map keeps those values.
            if (!this.edrIncidentTrackerProperties.isEmpty()) {
                edrIncidentTrackerProperties = new Properties();
            }

            // Runs first and its handler lookup sits outside its own try block, so an SQLException
            // or QueryConstructionException from it skips every later step and ends in the catch
            // below.
            addDetectionsCount(customerID);

            addComponentDetails(customerID);

            addPolicyData(customerID);

            addEvalTraceData();

            // Runs after the detection, component, policy and eval steps, so the Properties passed
            // on to the health handler in SAS or advanced mode hold only those four entries at
            // that point.
            addEDRHealthTrackingDetails();

            addDetectionMetaData(customerID);

            addEdrPromoDetails(customerID);

            addEdrErrorCodeSummary();

            addEdrExclusionsCount(customerID);

            addEdrNGAVPolicyStatusDetails(customerID);

            addARWLicenseSummary();

            addCleanUpData(customerID);

            addDynamicFileData(customerID);

        } catch (SQLException | DataAccessException | QueryConstructionException ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred in EDRDCMetrack", ex);
        }
        return getSoMTrackerProperties();
    }

    /**
     * Stores the cleanup bean's own JSON form, so the keys under edr_cleanup_summary are whatever
     * the bean's toJson produces.
     */
    public void addCleanUpData(Long customerID) {
        try {
            EDRComponentCleanupBean bean = EDRHealthTrackingHandler.getInstance().getEDRComponentCleanupData(customerID);
            JSONObject cleanupJson = bean.toJson();

            edrIncidentTrackerProperties.setProperty("edr_cleanup_summary", cleanupJson.toString() );
            edrMETrackDetailsJSON.put("edr_cleanup_summary", cleanupJson );

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding CleanUp Tracking Data", ex);
        }
    }

    public void addDynamicFileData(Long customerID) {
        try {
            // The dynamic file figures are fetched from the health tracking handler, the same
            // handler used for cleanup data.
            EDRDynamicFileDataBean bean = EDRHealthTrackingHandler.getInstance().getEDRDynamicFileData(customerID);
            JSONObject dynamicFileJson = bean.toJson();

            edrIncidentTrackerProperties.setProperty("edr_dynamic_file_summary", dynamicFileJson.toString() );
            edrMETrackDetailsJSON.put("edr_dynamic_file_summary", dynamicFileJson );

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding DynamicFile status Tracking Data", ex);
        }
    }


    /**
     * Copies five exclusion counts into a flat JSON object; the total is read from the bean as is,
     * not summed here.
     */
    public void addEdrExclusionsCount(Long customerID) {
        try {
            EDRExclusionStatusBean bean = EDRExclusionHandler.getInstance().getExclusionCountDetails(customerID);
            JSONObject exclusionJson = new JSONObject();
            exclusionJson.put("total_signer_count" , bean.getExclusionSignerCount());
            exclusionJson.put("total_hash_count" , bean.getExclusionSHACount());
            exclusionJson.put("total_pe_count" , bean.getExclusionEXEPathCount());
            exclusionJson.put("total_glob_count" , bean.getExclusionGlobCount());
            exclusionJson.put("total_exclusions_count", bean.getExclusionTotalCount());

            edrIncidentTrackerProperties.setProperty("edr_exclusions_summary" , exclusionJson.toString());

            edrMETrackDetailsJSON.put("edr_exclusions_summary", exclusionJson );

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding Exclusion Tracking Data", ex);
        }
    }

    public void addEdrNGAVPolicyStatusDetails(Long customerId) {
        // This lookup is outside the try block, so an exception from it is not caught in this
        // method.
        EDRDetectionPolicyBean bean = EDRPreferenceHandler.getInstance().getNGAVPolicyStatusDetails(customerId);

        JSONObject detectionPolicyStatusJson = new JSONObject();
        try {
            detectionPolicyStatusJson.put("arw_detection_status" , bean.getArwDetectionStatus() );
            detectionPolicyStatusJson.put("ml_detection_status" , bean.getMlDetectionStatus() );
            detectionPolicyStatusJson.put("behaviour_detection_status" , bean.getBehaviorDetectionStatus() );
            detectionPolicyStatusJson.put("arw_prevention_status" , bean.getArwPreventionStatus() );
            detectionPolicyStatusJson.put("ml_prevention_status" , bean.getMlPreventionStatus() );
            // The four exclusion counts come from the nested exclusion bean, so a null exclusion
            // bean throws here and the whole entry is skipped.
            detectionPolicyStatusJson.put("ransomware_exclusion_count" , bean.getExclusionBean().getExcludeForRansomwareCount() );
            detectionPolicyStatusJson.put("mc_exclusion_count" , bean.getExclusionBean().getExcludeForMcCount() );
            detectionPolicyStatusJson.put("behaviour_exclusion_count" , bean.getExclusionBean().getExcludeForBehaviorCount() );
            detectionPolicyStatusJson.put("all_exclusion_count" , bean.getExclusionBean().getExcludeForAllCount() );
            // In org.json a null value passed to put removes the key, so empty remarks leave the
            // field out rather than storing null.
            detectionPolicyStatusJson.put("edr_disable_remarks", bean.getRemarks());
            detectionPolicyStatusJson.put("ngav_disable_remarks", bean.getNgavDisableRemarks());
            edrIncidentTrackerProperties.setProperty("edr_NGAV_detection_policy_status" , detectionPolicyStatusJson.toString());
            edrMETrackDetailsJSON.put("edr_NGAV_detection_policy_status" , detectionPolicyStatusJson );
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding Detection Policy status Details Data", ex);
        }
    }

    private void addDetectionsCount(Long customerID) throws SQLException, QueryConstructionException {
        EDRDetectionStatusBean bean = EDRSummaryHandler.getInstance().getEdrDetectionsDetails(customerID);
        JSONObject detectionJson = new JSONObject();
        try {
            // If any put fails, the catch logs it and neither store gets the detections summary,
            // because both writes come after all the puts.
            detectionJson.put("new_detections" , bean.getNew_detection());
            detectionJson.put("false_positive_detections" , bean.getFalse_positive_detection());
            detectionJson.put("true_positive_detections" , bean.getTrue_positive_detection());
            detectionJson.put("total_detections" , bean.getTotal_detection());
            edrIncidentTrackerProperties.setProperty("edr_detections_summary",detectionJson.toString());

            edrMETrackDetailsJSON.put("edr_detections_summary", detectionJson );

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding Detection Tracking Data", ex);
        }

    }

    private void addComponentDetails(Long customerID) throws SQLException, DataAccessException {
        try {
            // The handler builds the component JSON; only its string form goes into Properties,
            // while the JSON store keeps the object itself.
            JSONObject componentJson = EDRSummaryHandler.getInstance().meTrackComponentDetails(customerID);
            edrIncidentTrackerProperties.setProperty("edr_components_summary", componentJson.toString());

            edrMETrackDetailsJSON.put("edr_components_summary", componentJson   );

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding edrComponents Tracking Data", ex);
        }
    }

    private void addPolicyData(Long customerID) throws SQLException {
        JSONObject policyJson = new JSONObject();
        try {
            // The policy is looked up twice, once for each field, so both fields come from
            // separate handler calls.
            policyJson.put("arw_detection", EDRPolicyHandler.getInstance().getEDRPolicy(customerID).getArw_detection());
            policyJson.put("arw_prevention", EDRPolicyHandler.getInstance().getEDRPolicy(customerID).getArw_prevention());
            edrIncidentTrackerProperties.setProperty("edr_policy_data", policyJson.toString());

            edrMETrackDetailsJSON.put("edr_policy_data", policyJson) ;

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding Policy Tracking Data", ex);
        }
    }

    private void addEvalTraceData() throws SQLException, DataAccessException {
        try {
            // The eval trace is fetched twice, once for each store, so the two copies come from
            // separate calls.
            edrIncidentTrackerProperties.setProperty("edr_eval_trace", EDREvalTrackerHandler.getInstance().getEDREvalTraceData().toString());
            edrMETrackDetailsJSON.put("edr_eval_trace", EDREvalTrackerHandler.getInstance().getEDREvalTraceData());

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding EvalTracking Data", ex);
        }
    }

    /**
     * Catches Throwable, so a null row, a non-numeric PARAM_VALUE (NumberFormatException from
     * parseLong) or an error from the handler leaves the health data out without stopping the
     * remaining steps.
     */
    private void addEDRHealthTrackingDetails() throws SQLException, DataAccessException {
        JSONObject healthTrackingJSON;
        try {
            // In SAS mode only the advanced JSON is stored, under edr_health_tracking_adv, and
            // this method writes no Properties entry for it.
            if ( CustomerInfoUtil.isSAS()) {
                edrMETrackDetailsJSON.put("edr_health_tracking_adv", EDRHealthTrackingHandler.getInstance().getHealthTrackingJSON(edrIncidentTrackerProperties));
            } else {
                DataObject healthParamDO = EDRHealthTrackingHandler.getInstance().getHealthTrackingParamInfo();
                // When no parameter row exists, neither basic nor advanced health data is added.
                if (!healthParamDO.isEmpty()) {
                    // A param value of 0 selects the basic health tracking data, anything else the advanced data
                    if (Long.parseLong(healthParamDO.getRow("EDRParam").get("PARAM_VALUE").toString()) == 0) {
                        healthTrackingJSON = new JSONObject();
                        Properties healthTrackingProp = EDRHealthTrackingHandler.getInstance().getHealthTrackingDataTemp();
                        // Properties.get returns null for a missing key, and org.json's put then
                        // drops that key, so absent metrics are left out of the JSON.
                        healthTrackingJSON.put("database_size" , healthTrackingProp.get("database_size"));
                        healthTrackingJSON.put("ReportingTime" , healthTrackingProp.get("ReportingTime"));
                        healthTrackingJSON.put("average_cpu_usage" , healthTrackingProp.get("average_cpu_usage"));
                        healthTrackingJSON.put("maximum_cpu_usage" , healthTrackingProp.get("maximum_cpu_usage"));
                        healthTrackingJSON.put("average_ram_usage" , healthTrackingProp.get("average_ram_usage"));
                        healthTrackingJSON.put("maximum_ram_usage" , healthTrackingProp.get("maximum_ram_usage"));
                        healthTrackingJSON.put("bsod_count" , healthTrackingProp.get("bsod_count"));
                        healthTrackingJSON.put("agent_crash_count" , healthTrackingProp.get("agent_crash_count"));

                        // Uses put instead of setProperty; the value is a String, so the entry
                        // reads back the same through getProperty.
                        edrIncidentTrackerProperties.put("edr_health_tracking",healthTrackingJSON.toString());

                        edrMETrackDetailsJSON.put("edr_health_tracking", healthTrackingJSON);
                    }
                    else{
                        // For example a PARAM_VALUE of 1 leads here, adding
                        // edr_health_tracking_adv to the JSON store and no edr_health_tracking
                        // entry.
                        edrMETrackDetailsJSON.put("edr_health_tracking_adv", EDRHealthTrackingHandler.getInstance().getHealthTrackingJSON(edrIncidentTrackerProperties));
                    }
                }
            }
        } catch (Throwable ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in while adding Health Tracking Data", ex);
        }
    }

    private void addDetectionMetaData(Long customerID) {
        try {
            // The meta details are fetched twice, once with the Long and once with its long value,
            // so each store gets the result of its own call.
            edrIncidentTrackerProperties.setProperty("alerts_sha_list", EDRSummaryHandler.getInstance().addDetectionMetaDetails(customerID).toString());

            edrMETrackDetailsJSON.put("alerts_sha_list", EDRSummaryHandler.getInstance().addDetectionMetaDetails(customerID.longValue()));

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding Detections-meta Tracking Data", ex);
        }
    }

    private void addEdrErrorCodeSummary() {
        try {
            // The key spelling "summery" is used in both stores and is what readers of this data
            // must look up.
            edrIncidentTrackerProperties.setProperty("error_code_summery_json", EDRSummaryHandler.getInstance().getErrorCodeSummary().toString());

            edrMETrackDetailsJSON.put("error_code_summery_json", EDRSummaryHandler.getInstance().getErrorCodeSummary());

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while adding ErrorCode summary Data", ex);
        }
    }

    /**
     * The two stores get different edr_addon_details content: Properties holds the local addon
     * status plus the integer enable type, while the JSON store holds the 1 or 0 flag from
     * getMETrackEDRAddonStatusJSON.
     */
    private void addEdrPromoDetails(Long customerId) {
        JSONObject addonStatusJSON = new JSONObject();
        try {
            // Written before the addon lookups, so if one of them throws the promo detail is
            // already in Properties but not in the JSON store.
            edrIncidentTrackerProperties.setProperty("edr_promo_detail", EDREvalTrackerHandler.getInstance().getPromoJSON().toString());

            addonStatusJSON.put("edr_addon_status" , EDRCoreAddonHandler.getInstance().getEDRAddonStatusLocal(customerId));
            addonStatusJSON.put("edr_enable_type" , EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerId));
            edrIncidentTrackerProperties.setProperty("edr_addon_details", addonStatusJSON.toString());

            // getPromoJSON is called a second time here rather than reusing the value written to
            // Properties above.
            edrMETrackDetailsJSON.put("edr_promo_detail", EDREvalTrackerHandler.getInstance().getPromoJSON());

            JSONObject addonDataJSON = getMETrackEDRAddonStatusJSON(customerId);
            edrMETrackDetailsJSON.put("edr_addon_details", addonDataJSON) ;

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding promoLicense Tracking Data", ex);
        }
    }

    /**
     * Maps the boolean addon status to 1 for true and 0 for false; if the API call throws, the
     * error is logged and an empty JSON object is returned.
     */
    public JSONObject getMETrackEDRAddonStatusJSON(Long customerId) {
        JSONObject addonDataJSON = new JSONObject();
        try {
            addonDataJSON.put("edr_addon_status", EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatus(customerId)?1:0);
        } catch(Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while fetching edr addon status data for METrack", exp);
        }
        return addonDataJSON;
    }
    /**
     * Returns the live field, not a copy, so changes by the caller affect the map until the next
     * run replaces it.
     */
    private Properties getSoMTrackerProperties() {
        return this.edrIncidentTrackerProperties;
    }

    public void addARWLicenseSummary() {
        try {
            JSONObject arwLicenseJson = new JSONObject();
            EDRProductMetaBean meta = new EDRProductMetaBean();
            // populateLicenseType fills the license type into the new meta bean, which is read on
            // the next line.
            EDRARWLicenseUtil.getInstance().populateLicenseType(meta);
            arwLicenseJson.put("edr_arw_license_state", meta.getLicenseType());
            // A null managed or license count is stored as 0, for example a null ARW resource
            // count gives arw_license_count 0; each count getter is called twice, once for the
            // null check and once for the value.
            arwLicenseJson.put("dc_license_count", EDRARWLicenseUtil.getInstance().getDCManagedCount() ==  null? 0 :EDRARWLicenseUtil.getInstance().getDCManagedCount().intValue());
            arwLicenseJson.put("arw_license_count", EDRARWLicenseUtil.getInstance().getArwLicenseResourceCount() == null ? 0 :EDRARWLicenseUtil.getInstance().getArwLicenseResourceCount().intValue());
            // The grace period value is stored as returned, without a null check.
            arwLicenseJson.put("grace_expiry_time", EDRARWLicenseUtil.getInstance().getGracePeriodDays());
            edrIncidentTrackerProperties.setProperty("edr_arw_license_summary", arwLicenseJson.toString());

            edrMETrackDetailsJSON.put("edr_arw_license_summary", arwLicenseJson);

        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception  while adding ARW License Summary Tracking Data", ex);
        }

    }

}
