/*
 * Keeps a policy row per customer in the EDRDetectionPolicy table and mirrors it into a
 * per-customer edr-policy.json file. Each write path (default creation, policy update and popup
 * toggle) looks up the customer's row by CUSTOMER_ID, changes it and persists it. It then builds
 * an EDRPolicyBean and hands it to populateEDRPolicyMeta, which serialises the bean and calls
 * generatePolicyMeta to write the file and register it in the EDR core metadata. Reads go through
 * getEDRPolicy, which falls back to the same defaults used when the row is first created.
 */
package com.me.edr.core.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.EDRPolicyBean;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;

import java.io.File;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRPolicyHandler {
    /**
     * Integer codes stored in the ARW_DETECTION, ARW_PREVENTION and ARW_UI_POPUP columns and in
     * the bean; the defaults used below are detection 2, prevention 1 and popup 0.
     */
    public static final int DETECTION_MODERATE = 2;
    public static final int DETECTION_AGGRESSIVE = 1;
    public static final int PREVENTION_AUDIT = 1;
    public static final int PREVENTION_DISABLE_ONLY = 2;
    public static final int PREVENTION_DISABLE_RESTORE = 3;
    public static final int SHOW_POPUP_UI = 1;
    public static final int HIDE_POPUP_UI = 0;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EDRPolicyHandler handler;

    private EDRPolicyHandler(){
    }

    /**
     * Creates the instance on the first call with a plain null check and no locking, then returns
     * the same object on every later call.
     */
    public static EDRPolicyHandler getInstance() {
        if (handler == null) {
            handler = new EDRPolicyHandler();
        }
        return handler;
    }

    /**
     * Inserts the default policy only when the customer has no row, so repeated calls leave an
     * existing policy untouched; the metadata file is written only on that first insert. Errors
     * are logged and not passed to the caller.
     */
    public void populateDefaultPolicy(Long customerId){
        try {
            Criteria cCustomerId = new Criteria(new Column("EDRDetectionPolicy", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRDetectionPolicy", cCustomerId);
            if(DO.isEmpty()) {
                Row edrRow = new Row("EDRDetectionPolicy");
                edrRow.set("ARW_DETECTION", DETECTION_MODERATE);
                edrRow.set("ARW_PREVENTION", PREVENTION_AUDIT);
                edrRow.set("ARW_UI_POPUP",HIDE_POPUP_UI);
                edrRow.set("CUSTOMER_ID", customerId);
                DO.addRow(edrRow);
                SyMUtil.getPersistence().add(DO);
                // The bean mirrors the values just stored, so the generated file matches the new
                // row.
                EDRPolicyBean policyBean= new EDRPolicyBean();
                policyBean.setArw_detection(DETECTION_MODERATE);
                policyBean.setArw_prevention(PREVENTION_AUDIT);
                policyBean.setArw_ui_popup(HIDE_POPUP_UI);
                policyBean.setCustomerId(customerId);
                populateEDRPolicyMeta(policyBean);
            }
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while adding default policy value", e);
        }
    }

    /**
     * Only detection and prevention are written; the stored popup flag is left unchanged and is
     * copied into the bean, from which the metadata is rebuilt. Failures are logged and rethrown.
     */
    public void updateEDRPolicy(EDRPolicyBean policyBean, Long userId) throws Exception {
        try {
            // The customer to update comes from the bean, so the bean must carry a customer ID.
            Criteria cCustomerId = new Criteria(new Column("EDRDetectionPolicy", "CUSTOMER_ID"), policyBean.getCustomerId(), QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRDetectionPolicy", cCustomerId);
            // Assumes a row already exists for the customer; a missing one fails the update.
            Row edrRow = DO.getRow("EDRDetectionPolicy");
            edrRow.set("ARW_DETECTION", policyBean.getArw_detection());
            edrRow.set("ARW_PREVENTION", policyBean.getArw_prevention());
            DO.updateRow(edrRow);
            SyMUtil.getPersistence().update(DO);
            policyBean.setArw_ui_popup(edrRow.getInt("ARW_UI_POPUP"));
            populateEDRPolicyMeta(policyBean);
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, " Exception in updating EDR policy ", e);
            throw e;
        }
    }

    /**
     * Turns the flag into 1 (show) or 0 (hide) and stores it in the customer's row if one exists.
     * It then regenerates the metadata from the row's detection and prevention values plus the new
     * popup value. Errors are logged, not thrown.
     */
    public void updateEDRPolicyUIPopUp(boolean popUpStatus, Long customerId){
        int endUserNotificationStatus = HIDE_POPUP_UI;
        if(popUpStatus){
            endUserNotificationStatus = SHOW_POPUP_UI;
        }
        EDRPolicyBean policyBean=new EDRPolicyBean();
        try {
            Criteria cCustomerId = new Criteria(new Column("EDRDetectionPolicy", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRDetectionPolicy", cCustomerId);
            if (!DO.isEmpty()) {
                Row edrRow = DO.getRow("EDRDetectionPolicy");
                edrRow.set("ARW_UI_POPUP", endUserNotificationStatus);
                policyBean.setArw_ui_popup(endUserNotificationStatus);
                policyBean.setArw_detection(edrRow.getInt("ARW_DETECTION"));
                policyBean.setArw_prevention(edrRow.getInt("ARW_PREVENTION"));
                policyBean.setCustomerId(customerId);
                DO.updateRow(edrRow);
                SyMUtil.getPersistence().update(DO);
            }
            // This call sits outside the emptiness check, so metadata generation runs even when no
            // row was found and nothing was stored; in that case the bean has none of the fields
            // set above.
            populateEDRPolicyMeta(policyBean);
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, " Exception in updating EDR policy ", e);
        }
    }

    private void populateEDRPolicyMeta(EDRPolicyBean policyBean){
        JSONObject policyJSON = policyBean.toJSONObject();
        generatePolicyMeta(policyJSON, policyBean.getCustomerId());
    }

    /**
     * Writes the JSON to the customer's absolute EDR client-data directory as edr-policy.json,
     * then passes the matching context path to updateAndGenerateEDRCoreMeta under the
     * EDRPolicyMeta key. The file is written first, so the metadata entry refers to content
     * already on disk. Exceptions are only logged, so callers such as updateEDRPolicy still
     * complete after the database update when this step fails.
     */
    public void generatePolicyMeta(JSONObject policyJson,long customerId){
        try {
            String absoluteFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRAbsolutePath(Long.valueOf(customerId))+ File.separator + "edr-policy.json";
            String metaFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRContextPath(Long.valueOf(customerId))+ File.separator +"edr-policy.json";
            ApiFactoryProvider.getFileAccessAPI().writeFile(absoluteFilePath,policyJson.toString().getBytes());
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRPolicyMeta",metaFilePath,"edr-policy.json",customerId);
        }catch (Exception e){
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE,"Caught exception while generatePolicyMeta: ",e);
        }
    }

    /**
     * Returns the stored values when a row exists; otherwise it returns the same defaults
     * populateDefaultPolicy inserts (2, 1, 0) without writing them. On an exception, the bean is
     * returned with whatever was set before the failure.
     */
    public EDRPolicyBean getEDRPolicy(Long customerId){
        EDRPolicyBean policy = new EDRPolicyBean();
        try {
            Criteria cCustomerId = new Criteria(new Column("EDRDetectionPolicy", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRDetectionPolicy", cCustomerId);
            if(!DO.isEmpty()){
                Row edrRow = DO.getRow("EDRDetectionPolicy");
                // The casts expect Integer column values; any other type throws
                // ClassCastException, which the catch below logs.
                policy.setArw_detection((Integer) edrRow.get("ARW_DETECTION"));
                policy.setArw_prevention((Integer) edrRow.get("ARW_PREVENTION"));
                policy.setArw_ui_popup((Integer) edrRow.get("ARW_UI_POPUP"));
                policy.setCustomerId(customerId);
            } else {
                policy.setArw_detection(DETECTION_MODERATE);
                policy.setArw_prevention(PREVENTION_AUDIT);
                policy.setArw_ui_popup(HIDE_POPUP_UI);
                policy.setCustomerId(customerId);
            }
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, " Exception in updating EDR policy ", e);
        }
        return policy;
    }

    /**
     * Only prevention code 1 maps to "audit only"; codes 2, 3 and any other value give "kill
     * process".
     */
    public String getARWPreventionString(EDRPolicyBean policyBean){
        if(policyBean.getArw_prevention() == PREVENTION_AUDIT){
            return "audit only";
        }else{
            return "kill process";
        }
    }
}
