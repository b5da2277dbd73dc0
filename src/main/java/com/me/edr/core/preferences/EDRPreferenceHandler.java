/*
 * Keeps each customer's EDR engine preferences: ransomware (ARW), ML and behaviour detection, plus
 * the end-user popup flag, each in its own table row next to the customer's CustomerInfo row.
 * Every read and write starts from the DataObject built by getPreferenceSQ, where a missing engine
 * row shows up as a null Row. Writers add or change rows in that DataObject, save it with one
 * persistence update, and then rebuild the policy meta from the saved data. The getOrDefault
 * helpers put a fixed default in place of any missing row. updateEDRPolicy also compares old and
 * new engine states and writes an event-log entry for each change.
 */
package com.me.edr.core.preferences;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.detection.EDRDetectionPolicyBean;
import com.me.edr.api.v1.model.preferences.BehaviourEnginePolicyBean;
import com.me.edr.api.v1.model.preferences.EDRPreferencesBean;
import com.me.edr.api.v1.model.preferences.MLEnginePolicyBean;
import com.me.edr.api.v1.model.preferences.RansomwarePolicyBean;
import com.me.edr.core.addon.service.EDRAddonService;
import com.me.edr.core.detection.beanHandler.EDRExclusionHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.policy.EDRPolicyHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRPreferenceHandler {
    /**
     * Values stored in the ARW_DETECTION column; MODERATE (2) is the default for every newly
     * created ARW or detection row.
     */
    public static final int ARW_DETECTION_MODERATE = 2;
    public static final int ARW_DETECTION_AGGRESSIVE = 1;
    /**
     * Values stored in ARW_PREVENTION; the event log shows AUDIT (1) as "audit only" and any other
     * value as "kill process".
     */
    public static final int ARW_PREVENTION_AUDIT = 1;
    public static final int ARW_PREVENTION_DISABLE_ONLY = 2;
    public static final int ARW_PREVENTION_DISABLE_RESTORE = 3;
    /**
     * ENABLED_STATUS values; readers treat any stored value other than MODULE_DISABLED (0) as
     * enabled.
     */
    public static final int MODULE_ENABLED = 1;
	public static final int AUDIT_MODE = 1;
    public static final int MODULE_DISABLED = 0;
    /**
     * ML_DETECTION and ML_PREVENTION values; new ML rows and the getOrDefault fallback both use
     * MODERATE detection with DETECT prevention.
     */
    public static final int ML_DETECTION_MODERATE = 2;
    public static final int ML_DETECTION_AGGRESSIVE = 1;
    public static final int ML_PREVENTION_DETECT = 1;
    public static final int ML_PREVENTION_DISABLE_ONLY = 2;
    public static final int ML_PREVENTION_DISABLE_RESTORE = 3;
    /**
     * ARW_UI_POPUP values, set from a boolean in updateEDRPolicyUIPopUp and exposed on the bean as
     * ngav_ui_popup.
     */
    public static final int SHOW_POPUP_UI = 1;
    public static final int HIDE_POPUP_UI = 0;
    /**
     * Single shared instance, created on the first getInstance call and never replaced.
     */
    private static EDRPreferenceHandler handler;

    private EDRPreferenceHandler() {
    }

    /**
     * Creates the instance lazily on the first call; every later call returns that same object.
     */
    public static EDRPreferenceHandler getInstance() {
        if (handler == null) {
            handler = new EDRPreferenceHandler();
        }
        return handler;
    }

    /**
     * Adds default rows only for the tables that have none yet, so running it again for a customer
     * that is already set up saves nothing. enableStatus maps "ARW", "ML" and "BEHAVIOUR" to the
     * engine's initial state; a null map or a missing key gives MODULE_DISABLED.
     */
    public void populateDefaultPolicy(Long customerId, Map<String, Boolean> enableStatus) {

        try {
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerId));

            // The popup step must run before the ARW step, because a new ARW row copies
            // ARW_PREVENTION from the detection row that this step adds when it is missing.
            Boolean isPopUpUpdated = populateDefaultUIPopupPolicy(edrPreferenceDO, customerId);
            Boolean isArwUpdated = populateDefaultArwPolicy(edrPreferenceDO, customerId, enableStatus);
            Boolean isMlUpdated = populateDefaultMLPolicy(edrPreferenceDO, customerId, enableStatus);
            // Each step runs on its own, not inside the || below, so all missing rows are added
            // before the single save.
            Boolean isBehaviorUpdated = populateDefaultBehaviorPolicy(edrPreferenceDO, customerId, enableStatus);

            // Perform Update operation when any of the rows not present
            if (isPopUpUpdated || isArwUpdated || isMlUpdated || isBehaviorUpdated) {
                // The policy meta is rebuilt from the saved DataObject only when something was
                // added; errors are logged here and not passed on.
                edrPreferenceDO = SyMUtil.getPersistence().update(edrPreferenceDO);
                populatePolicyMetaFromPreferenceDO(edrPreferenceDO,customerId);
            }
        }catch (Exception exception) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while adding default Preference policy", exception);
        }
    }

    /**
     * Returns TRUE when it adds a new detection row (moderate detection, audit prevention, popup
     * hidden) and FALSE when a row already exists, which it leaves as it is.
     */
    private Boolean populateDefaultUIPopupPolicy(DataObject edrPreferenceDO, Long customerId) throws DataAccessException {
        Row popupUIRow = edrPreferenceDO.getRow("EDRDetectionPolicy");

        if (popupUIRow == null) {
            popupUIRow = new Row("EDRDetectionPolicy");

            popupUIRow.set("ARW_DETECTION", ARW_DETECTION_MODERATE);
            popupUIRow.set("ARW_PREVENTION", ARW_PREVENTION_AUDIT);
            popupUIRow.set("ARW_UI_POPUP", HIDE_POPUP_UI);

            popupUIRow.set("CUSTOMER_ID", customerId);

            edrPreferenceDO.addRow(popupUIRow);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * The behaviour row stores only CUSTOMER_ID and ENABLED_STATUS; an existing row is left alone
     * and FALSE is returned.
     */
    private Boolean populateDefaultBehaviorPolicy(DataObject edrPreferenceDO, Long customerId, Map<String, Boolean> enableStatus) throws DataAccessException {
        Row behaviorPolicyRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");
        Boolean enabled = false;

        if (behaviorPolicyRow == null) {
            behaviorPolicyRow = new Row("EDRBehaviorDetectionPolicy");
            behaviorPolicyRow.set("CUSTOMER_ID", customerId);

            if (enableStatus != null) {
                enabled = enableStatus.getOrDefault("BEHAVIOUR", Boolean.FALSE);
            }
            behaviorPolicyRow.set("ENABLED_STATUS", enabled ? MODULE_ENABLED : MODULE_DISABLED);

            edrPreferenceDO.addRow(behaviorPolicyRow);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * New ML rows start at moderate detection with detect-only prevention; only ENABLED_STATUS
     * depends on the "ML" entry of enableStatus.
     */
    private Boolean populateDefaultMLPolicy(DataObject edrPreferenceDO, Long customerId, Map<String, Boolean> enableStatus) throws DataAccessException {
        Row mlPolicyRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");
        Boolean enabled = false;

        if (mlPolicyRow == null) {
            mlPolicyRow = new Row("EDRMLDetectionPolicy");

            mlPolicyRow.set("CUSTOMER_ID", customerId);
            mlPolicyRow.set("ML_DETECTION", ML_DETECTION_MODERATE);
            mlPolicyRow.set("ML_PREVENTION", ML_PREVENTION_DETECT);

            if (enableStatus != null) {
                enabled = enableStatus.getOrDefault("ML", Boolean.FALSE);
            }
            mlPolicyRow.set("ENABLED_STATUS", enabled ? MODULE_ENABLED : MODULE_DISABLED);

            edrPreferenceDO.addRow(mlPolicyRow);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * The prevention mode of a new ARW row is taken from the detection row when there is one. For
     * example, a stored ARW_PREVENTION of 3 there gives 3 here. Without a detection row it falls
     * back to ARW_PREVENTION_AUDIT.
     */
    private Boolean populateDefaultArwPolicy(DataObject edrPreferenceDO, Long customerId, Map<String, Boolean> enableStatus) throws DataAccessException {
        Row arwPolicyRow = edrPreferenceDO.getRow("EDRARWPolicy");
        Boolean enabled = false;

        if (arwPolicyRow == null) {
            arwPolicyRow = new Row("EDRARWPolicy");
            arwPolicyRow.set("CUSTOMER_ID", customerId);

            arwPolicyRow.set("ARW_DETECTION", ARW_DETECTION_MODERATE);

            Row detectionRow = edrPreferenceDO.getRow("EDRDetectionPolicy");

            if (detectionRow != null) {
                arwPolicyRow.set("ARW_PREVENTION", detectionRow.getInt("ARW_PREVENTION"));
            } else {
                arwPolicyRow.set("ARW_PREVENTION", ARW_PREVENTION_AUDIT);
            }

            if (enableStatus != null) {
                enabled = enableStatus.getOrDefault("ARW", Boolean.FALSE);
            }
            arwPolicyRow.set("ENABLED_STATUS", enabled ? MODULE_ENABLED : MODULE_DISABLED);
            edrPreferenceDO.addRow(arwPolicyRow);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Applies a partial update. Each engine bean in the request that is null leaves that engine's
     * row untouched. Every failure is logged with its cause and rethrown as a generic Exception,
     * which drops the original cause from the throw.
     */
    public void updateEDRPolicy(EDRPreferencesBean edrPreferencePolicy) throws Exception {
        try {

            Long customerID = edrPreferencePolicy.getCustomerId();
            Long userId =edrPreferencePolicy.getUserId();

            // Getting the dataObject to store the data
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerID));

            // Get the old preference to store in the event log; a missing row counts as the
            // defaults the getOrDefault helpers give, and is added below.
            Row arwRow = edrPreferenceDO.getRow("EDRARWPolicy");
            Row mlRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");
            Row behaviourRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");
            // The old values are read before any row is changed, because the addOrUpdate calls
            // below change these same Row objects.
            int oldArwStatus = arwRow != null ? arwRow.getInt("ENABLED_STATUS") : MODULE_DISABLED;
            int oldMlStatus = mlRow != null ? mlRow.getInt("ENABLED_STATUS") : MODULE_DISABLED;
            int oldBehaviourStatus = behaviourRow != null ? behaviourRow.getInt("ENABLED_STATUS") : MODULE_DISABLED;

            int oldArwPrevention = arwRow != null ? arwRow.getInt("ARW_PREVENTION") : ARW_PREVENTION_AUDIT;
            int oldMlPrevention = mlRow != null ? mlRow.getInt("ML_PREVENTION") : ML_PREVENTION_DETECT;

            // Updating the rows with the data
            RansomwarePolicyBean ransomwarePolicyBean = edrPreferencePolicy.getRansomwarePolicyBean();
            BehaviourEnginePolicyBean behaviourEnginePolicyBean = edrPreferencePolicy.getBehaviourEnginePolicy();
            MLEnginePolicyBean mlEnginePolicyBean = edrPreferencePolicy.getMlEnginePolicyBean();

            // getting the new preferences to store in event log; an engine left out of the
            // request keeps its old values
            int newArwStatus = ransomwarePolicyBean == null ? oldArwStatus : ransomwarePolicyBean.getStatus() ? MODULE_ENABLED : MODULE_DISABLED;
            int newMlStatus = mlEnginePolicyBean == null ? oldMlStatus : mlEnginePolicyBean.getStatus() ? MODULE_ENABLED : MODULE_DISABLED;
            int newBehaviourStatus = behaviourEnginePolicyBean == null ? oldBehaviourStatus : behaviourEnginePolicyBean.getStatus() ? MODULE_ENABLED : MODULE_DISABLED;

            // For example, a stored prevention of 1 with a request prevention of 3 gives old=1,
            // new=3, and later one "kill process" event-log entry.
            int newArwPrevention = ransomwarePolicyBean == null ? oldArwPrevention : ransomwarePolicyBean.getArwPrevention();
            int newMlPrevention = mlEnginePolicyBean == null ? oldMlPrevention : mlEnginePolicyBean.getMlPrevention();

            // These only add or change rows in memory; nothing reaches the database until the
            // update call below.
            addOrUpdateARWPolicy(edrPreferenceDO, ransomwarePolicyBean, customerID);
            addOrUpdateBehaviorPolicy(edrPreferenceDO, behaviourEnginePolicyBean, customerID);
            addOrUpdateMLPolicy(edrPreferenceDO, mlEnginePolicyBean, customerID);


            // Save the data
            edrPreferenceDO = SyMUtil.getPersistence().update(edrPreferenceDO);

            // The event-log entries are written only after the save succeeds, so a failed save
            // logs no change.
            addArwPolicyChangesToEventLogs(oldArwStatus, newArwStatus, oldArwPrevention, newArwPrevention, customerID, userId);
            addMlPolicyChangesToEventLogs(oldMlStatus, newMlStatus, oldMlPrevention, newMlPrevention, customerID, userId);
            addBehaviourPolicyChangesToEventLogs(oldBehaviourStatus, newBehaviourStatus, customerID, userId);

            // Neither the popup flag nor the detection row can be changed through this method; the
            // flag is only copied from storage into the request bean for the meta.
            this.populateUIPopUpStatus(edrPreferenceDO, edrPreferencePolicy);
            // An engine left out of the request is filled in from its stored row, so the meta
            // keeps all three engines.
            if (ransomwarePolicyBean == null) {
                getOrDefaultARWPolicy(edrPreferencePolicy, edrPreferenceDO);
            }
            if (mlEnginePolicyBean == null) {
                getOrDefaultMLPolicy(edrPreferencePolicy, edrPreferenceDO);
            }
            if (behaviourEnginePolicyBean == null) {
                getOrDefaultBehaviorPolicy(edrPreferencePolicy, edrPreferenceDO);
            }
            // The meta is built from the request bean itself, which by now holds all three engines
            // and the popup flag, not from a bean rebuilt from the DataObject.
            this.populateEDRPolicyMeta(edrPreferencePolicy);

        } catch(Exception exception) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, " Exception in updating EDR Preference Policy  ", exception);
            throw new Exception("Error Updating the Settings");
        }
    }

    /**
     * Falls back to HIDE_POPUP_UI when no detection row exists, the default used when the row is
     * first inserted.
     */
    private void populateUIPopUpStatus(DataObject edrPreferenceDO, EDRPreferencesBean edrPreferencePolicy) throws DataAccessException {

        Row edrDetectionPolicyRow = edrPreferenceDO.getRow("EDRDetectionPolicy");

        if(edrDetectionPolicyRow != null) {
            edrPreferencePolicy.setNgav_ui_popup(edrDetectionPolicyRow.getInt("ARW_UI_POPUP"));
        } else {
            edrPreferencePolicy.setNgav_ui_popup(HIDE_POPUP_UI);
        }
    }

    /**
     * With a null bean it does nothing. Otherwise it overwrites detection, prevention and status
     * on the existing row, or adds a new row when there is none.
     */
    private void addOrUpdateMLPolicy(DataObject edrPreferenceDO, MLEnginePolicyBean mlEnginePolicyBean, Long customerID) throws DataAccessException {
        if(mlEnginePolicyBean != null) {
            Row mlPolicyRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");

            if(mlPolicyRow == null) {

                mlPolicyRow = new Row("EDRMLDetectionPolicy");
                mlPolicyRow.set("CUSTOMER_ID",customerID);

                populateMLPolicy(mlPolicyRow, mlEnginePolicyBean);

                edrPreferenceDO.addRow(mlPolicyRow);

            } else {

                populateMLPolicy(mlPolicyRow, mlEnginePolicyBean);

                // updateRow marks the changed row so the later persistence update writes it.
                edrPreferenceDO.updateRow(mlPolicyRow);

            }
        }

    }

    private void populateMLPolicy(Row mlPolicyRow, MLEnginePolicyBean mlEnginePolicyBean) {
        mlPolicyRow.set("ML_DETECTION",mlEnginePolicyBean.getMlDetection());
        mlPolicyRow.set("ML_PREVENTION",mlEnginePolicyBean.getMlPrevention());
        mlPolicyRow.set("ENABLED_STATUS",mlEnginePolicyBean.getStatus() ? MODULE_ENABLED : MODULE_DISABLED);

    }

    /**
     * Same pattern as the ML helper, except that the behaviour row carries only ENABLED_STATUS.
     */
    private void addOrUpdateBehaviorPolicy(DataObject edrPreferenceDO, BehaviourEnginePolicyBean behaviourEnginePolicyBean,Long customerID) throws DataAccessException {
        if(behaviourEnginePolicyBean != null) {
            Row behaviorPolicyRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");

            if(behaviorPolicyRow == null) {

                behaviorPolicyRow = new Row("EDRBehaviorDetectionPolicy");
                behaviorPolicyRow.set("CUSTOMER_ID",customerID);
                populateBehaviorPolicy(behaviorPolicyRow, behaviourEnginePolicyBean);

                edrPreferenceDO.addRow(behaviorPolicyRow);

            } else {

                populateBehaviorPolicy(behaviorPolicyRow, behaviourEnginePolicyBean);

                edrPreferenceDO.updateRow(behaviorPolicyRow);
            }
        }
    }

    private void populateBehaviorPolicy(Row behaviorPolicyRow, BehaviourEnginePolicyBean behaviourEnginePolicyBean) {
        behaviorPolicyRow.set("ENABLED_STATUS", behaviourEnginePolicyBean.getStatus() ? MODULE_ENABLED : MODULE_DISABLED);
    }

    /**
     * Same pattern as the ML helper for the ARW row. Unlike populateDefaultArwPolicy, all three
     * values come from the bean, and nothing is copied from the detection row.
     */
    private void addOrUpdateARWPolicy(DataObject edrPreferenceDO,RansomwarePolicyBean ransomwarePolicyBean,Long customerID) throws DataAccessException {

        if(ransomwarePolicyBean != null) {
            Row arwPolicyRow = edrPreferenceDO.getRow("EDRARWPolicy");

            if(arwPolicyRow == null) {
                arwPolicyRow = new Row("EDRARWPolicy");
                arwPolicyRow.set("CUSTOMER_ID",customerID);
                populateARWPolicy(arwPolicyRow, ransomwarePolicyBean);

                edrPreferenceDO.addRow(arwPolicyRow);

            } else {
                populateARWPolicy(arwPolicyRow, ransomwarePolicyBean);

                edrPreferenceDO.updateRow(arwPolicyRow);

            }
        }
    }

    private void populateARWPolicy(Row arwPolicyRow, RansomwarePolicyBean ransomwarePolicyBean) {
        arwPolicyRow.set("ARW_DETECTION",ransomwarePolicyBean.getArwDetection());
        arwPolicyRow.set("ARW_PREVENTION",ransomwarePolicyBean.getArwPrevention());
        arwPolicyRow.set("ENABLED_STATUS",ransomwarePolicyBean.getStatus() ?  MODULE_ENABLED : MODULE_DISABLED);
    }

    /**
     * Sets the popup flag on the detection row, creating the row with the usual ARW defaults if it
     * is missing. It then saves and rebuilds the meta. Failures are only logged, and the caller is
     * not told.
     */
    public void updateEDRPolicyUIPopUp(boolean popUpStatus, Long customerId) {
        int endUserNotificationStatus = popUpStatus ? SHOW_POPUP_UI : HIDE_POPUP_UI;

        try {
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerId));
            Row detectionRow = edrPreferenceDO.getRow("EDRDetectionPolicy");

            if(detectionRow != null) {
                detectionRow.set("ARW_UI_POPUP",endUserNotificationStatus);
                edrPreferenceDO.updateRow(detectionRow);
            }else{
                detectionRow = new Row("EDRDetectionPolicy");

                detectionRow.set("ARW_DETECTION", ARW_DETECTION_MODERATE);
                detectionRow.set("ARW_PREVENTION", ARW_PREVENTION_AUDIT);
                detectionRow.set("ARW_UI_POPUP", endUserNotificationStatus);
                detectionRow.set("CUSTOMER_ID", customerId);

                edrPreferenceDO.addRow(detectionRow);
            }
            edrPreferenceDO = SyMUtil.getPersistence().update(edrPreferenceDO);
            populatePolicyMetaFromPreferenceDO(edrPreferenceDO,customerId);
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, " Exception in updating EDR policy ", e);
        }

    }

    /**
     * Builds a fresh bean from whatever the DataObject holds. Missing rows take the getOrDefault
     * values, so the meta always contains all three engines and the popup flag. Writers call it
     * after they save.
     */
    public void populatePolicyMetaFromPreferenceDO(DataObject edrPreferenceDO, Long customerId) throws DataAccessException, JsonProcessingException {

        // Forming the Preferences Bean
        EDRPreferencesBean edrPreferencesPolicy = new EDRPreferencesBean();
        edrPreferencesPolicy.setCustomerId(customerId);

        // Get or default the arw row into the bean
        getOrDefaultARWPolicy(edrPreferencesPolicy, edrPreferenceDO);

        // Get or default the ml row into the bean
        getOrDefaultMLPolicy(edrPreferencesPolicy, edrPreferenceDO);

        // Get or default th behavior row into the bean
        getOrDefaultBehaviorPolicy(edrPreferencesPolicy, edrPreferenceDO);


        getOrDefaultUIPopUpStatus(edrPreferencesPolicy, edrPreferenceDO);

        populateEDRPolicyMeta(edrPreferencesPolicy);

    }

    /**
     * The bean's JSON text is parsed again into an org.json object, so the cloud AV keys can be
     * put into its mlEngine object before the JSON goes to EDRPolicyHandler.
     */
    private void populateEDRPolicyMeta(EDRPreferencesBean edrPreferencesBean) throws JsonProcessingException {
        String jsonString = edrPreferencesBean.toJSONObject().toString();
        JSONObject edrPreferenceJson = new JSONObject(jsonString);
        // loadCloudAVKeys needs an "mlEngine" entry in this JSON. That entry is present here
        // because every caller sets an ML bean before calling this method.
        edrPreferenceJson = loadCloudAVKeys(edrPreferenceJson);

        EDRPolicyHandler.getInstance().generatePolicyMeta(edrPreferenceJson, edrPreferencesBean.getCustomerId());
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "[EDRPreferenceHandler] Added ML related Keys into EDRPreferenceJSON");
    }

    /**
     * Copies every entry of the cloud AV policy details map into mlEngine as a string. Any
     * exception is logged, and the JSON is returned with whatever entries were already put.
     */
    private JSONObject updateMLKeys(JSONObject edrPreferenceJson){


        try {
            JSONObject mlJSON = edrPreferenceJson.getJSONObject("mlEngine");
            Map<String,String> mlMap = EDRApiFactoryProvider.getEDRUtilAPI().getCloudAVPolicyDetialsMap();

            for(String key: mlMap.keySet()){
                mlJSON.put(key,mlMap.get(key));
            }

            edrPreferenceJson.put("mlEngine",mlJSON);
        }catch(Exception exp){
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE,"[EDRPreferenceHandler] Exception occurred while trying to update EDRPreferenceJSON",exp);
        }finally{
            EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO,"[EDRPreferenceHandler] Added ML related Keys into EDRPreferenceJSON");
        }
        return edrPreferenceJson;
    }

    /**
     * Puts every cloud AV policy key into mlEngine, parsing each value to an int. An empty map
     * returns the JSON unchanged. A value that is not an integer throws NumberFormatException to
     * the caller.
     */
    private JSONObject loadCloudAVKeys(JSONObject preferenceJSON) {
                
        Map<String, String> cloudAVMap = EDRApiFactoryProvider.getEDRUtilAPI().getCloudAVPolicyKeys();
        
        if(!cloudAVMap.isEmpty()) {
            JSONObject mlJSON = preferenceJSON.getJSONObject("mlEngine");
            for(String key: cloudAVMap.keySet()){
            	mlJSON.put(key, Integer.parseInt(cloudAVMap.get(key)));
            }        	
            preferenceJSON.put("mlEngine",mlJSON);
        }

        return preferenceJSON;
    }    
    
    
    /**
     * Rebuilds the policy meta from the stored rows without changing them. An empty DataObject
     * means the query found no CustomerInfo row for this customer, so it only logs and builds
     * nothing.
     */
    public void regeneratePolicyFile(Long customerId) throws DataAccessException, JsonProcessingException {
        DataObject edrPreferenceDO = SyMUtil.getPersistenceLite().get(getPreferenceSQ(customerId));
        if (!edrPreferenceDO.isEmpty()) {
            this.populatePolicyMetaFromPreferenceDO(edrPreferenceDO, customerId);
            EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO,"[EDRPreferenceHandler] Regenerating EDR Policy Meta due to Cloud AV Key changes from GAC");
        }else {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Preference Data Object is Empty");
        }
    }

    /**
     * Returns the three engine settings, using a default for each missing row. The popup flag is
     * not read here. On a query failure the error is logged and the bean comes back holding only
     * what was set before the failure.
     */
    public EDRPreferencesBean getEDRPolicy(Long customerId) throws DataAccessException {
        EDRPreferencesBean edrPreferencesPolicy = new EDRPreferencesBean();

        try {
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerId));

            edrPreferencesPolicy.setCustomerId(customerId);

            // Get or default the arw row into the bean
            getOrDefaultARWPolicy(edrPreferencesPolicy, edrPreferenceDO);

            // Get or default the ml row into the bean
            getOrDefaultMLPolicy(edrPreferencesPolicy, edrPreferenceDO);

            // Get or default th behavior row into the bean
            getOrDefaultBehaviorPolicy(edrPreferencesPolicy, edrPreferenceDO);
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, " Exception in updating EDR policy ", e);
        }

        return edrPreferencesPolicy;
    }

    /**
     * A missing detection row means HIDE_POPUP_UI.
     */
    private void getOrDefaultUIPopUpStatus(EDRPreferencesBean edrPreferencesPolicy, DataObject edrPreferenceDO) throws DataAccessException {
        Row detectionRow = edrPreferenceDO.getRow("EDRDetectionPolicy");

        if(detectionRow != null){
            edrPreferencesPolicy.setNgav_ui_popup(detectionRow.getInt("ARW_UI_POPUP"));
        } else {
            edrPreferencesPolicy.setNgav_ui_popup(HIDE_POPUP_UI);
        }
    }

    /**
     * Maps any stored status other than 0 to true, so both 1 and 2 read as enabled. A missing row
     * reads as disabled.
     */
    private void getOrDefaultBehaviorPolicy(EDRPreferencesBean edrPreferencesPolicy, DataObject edrPreferenceDO) throws DataAccessException {
        Row beaviourRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");
        BehaviourEnginePolicyBean behaviourEnginePolicyBean = new BehaviourEnginePolicyBean();

        if(beaviourRow != null) {
            behaviourEnginePolicyBean.setStatus(beaviourRow.getInt("ENABLED_STATUS") != MODULE_DISABLED);
        } else {
            behaviourEnginePolicyBean.setStatus(Boolean.FALSE);
        }

        edrPreferencesPolicy.setBehaviourEnginePolicy(behaviourEnginePolicyBean);
    }

    /**
     * A missing ML row gives detection 2, prevention 1 and status false, the same values as a new
     * row added by populateDefaultMLPolicy with the engine turned off.
     */
    private void getOrDefaultMLPolicy(EDRPreferencesBean edrPreferencesPolicy, DataObject edrPreferenceDO) throws DataAccessException {
        Row mlRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");

        MLEnginePolicyBean mlEnginePolicyBean = new MLEnginePolicyBean();

        if(mlRow != null) {

            mlEnginePolicyBean.setMlDetection(mlRow.getInt("ML_DETECTION"));
            mlEnginePolicyBean.setMlPrevention(mlRow.getInt("ML_PREVENTION"));
            mlEnginePolicyBean.setStatus(mlRow.getInt("ENABLED_STATUS") != MODULE_DISABLED);

        } else {

            mlEnginePolicyBean.setMlDetection(ML_DETECTION_MODERATE);
            mlEnginePolicyBean.setMlPrevention(ML_PREVENTION_DETECT);
            mlEnginePolicyBean.setStatus(Boolean.FALSE);

        }

        edrPreferencesPolicy.setMlEnginePolicyBean(mlEnginePolicyBean);
    }

    /**
     * A missing ARW row gives detection 2, prevention 1 and status false.
     */
    private void getOrDefaultARWPolicy(EDRPreferencesBean edrPreferencesPolicy, DataObject edrPreferenceDO) throws DataAccessException {
        Row arwRow = edrPreferenceDO.getRow("EDRARWPolicy");

        RansomwarePolicyBean ransomwarePolicyBean = new RansomwarePolicyBean();

        if(arwRow != null) {

            ransomwarePolicyBean.setArwDetection(arwRow.getInt("ARW_DETECTION"));
            ransomwarePolicyBean.setArwPrevention(arwRow.getInt("ARW_PREVENTION"));
            ransomwarePolicyBean.setStatus(arwRow.getInt("ENABLED_STATUS") != MODULE_DISABLED);

        } else {

            ransomwarePolicyBean.setArwDetection(ARW_DETECTION_MODERATE);
            ransomwarePolicyBean.setArwPrevention(ARW_PREVENTION_AUDIT);
            ransomwarePolicyBean.setStatus(Boolean.FALSE);

        }

        edrPreferencesPolicy.setRansomwarePolicyBean(ransomwarePolicyBean);
    }


    /**
     * The query starts from CustomerInfo and left-joins each policy table on CUSTOMER_ID. That way
     * the customer row is returned even when some or all policy rows are missing, and getRow gives
     * null for those tables.
     */
    public SelectQuery getPreferenceSQ(Long customerID) {

        SelectQuery preferenceSQ = new SelectQueryImpl(new Table("CustomerInfo"));

        // add the select columns
        preferenceSQ.addSelectColumn(Column.getColumn("CustomerInfo","*"));
        preferenceSQ.addSelectColumn(Column.getColumn("EDRDetectionPolicy","*"));
        preferenceSQ.addSelectColumn(Column.getColumn("EDRARWPolicy","*"));
        preferenceSQ.addSelectColumn(Column.getColumn("EDRMLDetectionPolicy","*"));
        preferenceSQ.addSelectColumn(Column.getColumn("EDRBehaviorDetectionPolicy","*"));

        // add the joins
        preferenceSQ.addJoin(new Join("CustomerInfo","EDRDetectionPolicy",new String[] {"CUSTOMER_ID"},new String[] {"CUSTOMER_ID"},Join.LEFT_JOIN));
        preferenceSQ.addJoin(new Join("CustomerInfo","EDRARWPolicy",new String[] {"CUSTOMER_ID"},new String[] {"CUSTOMER_ID"},Join.LEFT_JOIN));
        preferenceSQ.addJoin(new Join("CustomerInfo","EDRMLDetectionPolicy",new String[] {"CUSTOMER_ID"},new String[] {"CUSTOMER_ID"},Join.LEFT_JOIN));
        preferenceSQ.addJoin(new Join("CustomerInfo","EDRBehaviorDetectionPolicy",new String[] {"CUSTOMER_ID"},new String[] {"CUSTOMER_ID"},Join.LEFT_JOIN));

        // setting the criteria to get the right rows from the database
        Criteria customerIDCri = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        preferenceSQ.setCriteria(customerIDCri);

        return preferenceSQ;
    }


    /**
     * Getting all the Detection Status Details
     */
    public EDRDetectionPolicyBean getNGAVPolicyStatusDetails(long customerId) {
        return getNGAVDetectionPolicyDetails(customerId);
    }

    /**
     * Returns the raw stored integers, not booleans. Engines with no row leave their bean fields
     * as the bean's own defaults. An exception in any step is logged and the bean is returned with
     * the parts filled so far.
     */
    private EDRDetectionPolicyBean getNGAVDetectionPolicyDetails(long customerId){
        EDRDetectionPolicyBean policyBean = new EDRDetectionPolicyBean();
        try {
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerId));
            Row detectionRow = edrPreferenceDO.getRow("EDRARWPolicy");

            // Set ARW detection and prevention status
            if(detectionRow != null) {
                policyBean.setArwDetectionStatus(detectionRow.getInt("ENABLED_STATUS"));
                policyBean.setArwPreventionStatus(detectionRow.getInt("ARW_PREVENTION"));
            }

            detectionRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");
            if(detectionRow !=null){
                policyBean.setMlDetectionStatus(detectionRow.getInt("ENABLED_STATUS"));
                policyBean.setMlPreventionStatus(detectionRow.getInt("ML_PREVENTION"));
            }

            detectionRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");
            if(detectionRow !=null){
                policyBean.setBehaviorDetectionStatus(detectionRow.getInt("ENABLED_STATUS"));
            }

            // Exclusion counts, the NGAV disable remarks parameter and the add-on disable reason
            // come from other handlers, not from the preference tables.
            policyBean.setExclusionBean(EDRExclusionHandler.getInstance().getExclusionCountDetailsDetectionSourceWise(customerId));

            policyBean.setNgavDisableRemarks(EDRParamHandler.getInstance().getEDRParam("ngav_disable_remarks"));

            policyBean.setRemarks(EDRAddonService.getInstance().getEDRAddonDisableReason(customerId));

        } catch(Exception e){
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, " Exception while getting edrDetectionPolicyDetails", e);
        }
        return policyBean;
    }

    /**
     * Works for the customer found by CustomerInfoUtil, not for a passed-in id. A new row gets the
     * same defaults as populateDefaultArwPolicy, and an existing row has only ENABLED_STATUS
     * changed. Persistence errors are passed on, and every normal run returns true.
     */
    public Boolean modifyArwStatus(Boolean status) throws DataAccessException, JsonProcessingException {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        DataObject edrPreferenceDO = SyMUtil.getPersistence().get(EDRPreferenceHandler.getInstance().getPreferenceSQ(customerId));
        Row arwPolicyRow = edrPreferenceDO.getRow("EDRARWPolicy");

        if(arwPolicyRow == null) {
            arwPolicyRow = new Row("EDRARWPolicy");
            arwPolicyRow.set("CUSTOMER_ID",customerId);

            arwPolicyRow.set("ARW_DETECTION", ARW_DETECTION_MODERATE);

            Row detectionRow = edrPreferenceDO.getRow("EDRDetectionPolicy");

            if(detectionRow != null) {
                arwPolicyRow.set("ARW_PREVENTION", detectionRow.getInt("ARW_PREVENTION"));
            }
            else
            {
                arwPolicyRow.set("ARW_PREVENTION", EDRPreferenceHandler.ARW_PREVENTION_AUDIT);
            }
            arwPolicyRow.set("ENABLED_STATUS", status ?  EDRPreferenceHandler.MODULE_ENABLED : EDRPreferenceHandler.MODULE_DISABLED);


            edrPreferenceDO.addRow(arwPolicyRow);

        } else {

            arwPolicyRow.set("ENABLED_STATUS", status ?  EDRPreferenceHandler.MODULE_ENABLED : EDRPreferenceHandler.MODULE_DISABLED);

            edrPreferenceDO.updateRow(arwPolicyRow);
        }
        edrPreferenceDO = SyMUtil.getPersistence().update(edrPreferenceDO);
        EDRPreferenceHandler.getInstance().populatePolicyMetaFromPreferenceDO(edrPreferenceDO,customerId);
        return true;
    }

    /**
     * Writes at most two entries: one when the enabled state changed and one when the prevention
     * mode changed. The engine name and the new state are joined with "@@@" into the remark
     * argument.
     */
    private void addArwPolicyChangesToEventLogs(int oldArwStatus,int newArwStatus,int oldArwPrevention,int newArwPrevention,Long customerID,Long userId) {

        if(oldArwStatus != newArwStatus) {
            EDREventLogsUtil.getInstance().addEvent(
                    EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4,
                            476,
                            "dc.edr.detection_status.change.success.remarks",
                            I18N.getMsg("dc.edr.common.RANSOMWARE_ENGINE", null) + "@@@" +
                                    (newArwStatus == MODULE_ENABLED ? "enabled" : "disabled")));
        }

        if(oldArwPrevention!=newArwPrevention) {
            EDREventLogsUtil.getInstance().addEvent(
                    EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4,
                            473,
                            "dc.edr.detection_type.change.success.remarks_new",
                            I18N.getMsg("dc.edr.common.RANSOMWARE_ENGINE", null) + "@@@" +
                                    (newArwPrevention == ARW_PREVENTION_AUDIT ? "audit only" : "kill process")));

        }
    }

    /**
     * Same structure as the ARW logger, except that any ML prevention other than
     * ML_PREVENTION_DETECT is labelled "prevent mode".
     */
    private void addMlPolicyChangesToEventLogs(int oldMlStatus,int newMlStatus, int oldMlPrevention, int newMlPrevention,Long customerID,Long userId) {

        if(oldMlStatus != newMlStatus) {
            EDREventLogsUtil.getInstance().addEvent(
                    EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4,
                            476,
                            "dc.edr.detection_status.change.success.remarks",
                            I18N.getMsg("dc.edr.common.ML_ENGINE", null) + "@@@" +
                                    (newMlStatus == MODULE_ENABLED ? "enabled" : "disabled")));

        }

        if(oldMlPrevention != newMlPrevention) {
            EDREventLogsUtil.getInstance().addEvent(
                    EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4,
                            473,
                            "dc.edr.detection_type.change.success.remarks_new",
                            I18N.getMsg("dc.edr.common.ML_ENGINE", null) + "@@@" +
                                    (newMlPrevention == ML_PREVENTION_DETECT ? "audit only" : "prevent mode")));
        }
    }

    /**
     * The behaviour engine has no prevention setting, so only a change in the enabled state is
     * logged.
     */
    private void addBehaviourPolicyChangesToEventLogs(int oldBehaviourStatus, int newBehaviourStatus,Long customerID,Long userId) {

        if(oldBehaviourStatus != newBehaviourStatus) {
            EDREventLogsUtil.getInstance().addEvent(
                    EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4,
                            476,
                            "dc.edr.detection_status.change.success.remarks",
                            I18N.getMsg("dc.edr.common.BEHAVIOR_ENGINE", null) + "@@@" +
                                    (newBehaviourStatus == MODULE_ENABLED ? "enabled" : "disabled")));
        }
    }
}
