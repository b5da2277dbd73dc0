/*
 * Turns detection rows into API beans and JSON, and fetches single rows for detection views.
 * setProcessEventDetails and setProcessInfoDetails copy columns of a given Row into
 * EDRProcessEventDetailsBean and EDRProcessInfoBean. gettingProcessRowAlone loads one
 * EDRProcessEvent row by id. getSuspiciousEventRow loads one suspicious event for a customer and
 * returns three of its fields as JSON. The two mappers log failures and return whatever they
 * filled in before the failure, while the two lookups return null on no match or on error. One
 * instance is created lazily in getInstance and shared.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.api.v1.model.detection.EDRProcessEventDetailsBean;
import com.me.edr.api.v1.model.detection.EDRProcessInfoBean;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

public class EDRBeanSetting
{
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static EDRBeanSetting handler = null;
    
    public static EDRBeanSetting getInstance()
    {
        if (handler == null)
        {
            handler = new EDRBeanSetting();
        }
        return handler;
    }

    /**
     * Each column is cast to the type its setter takes. A column of another type throws, is
     * logged, and leaves the remaining fields of the returned bean unset.
     */
    public EDRProcessEventDetailsBean setProcessEventDetails(Row processEventRow) {
        EDRProcessEventDetailsBean processEventDetailsBean = new EDRProcessEventDetailsBean();
        try{
            processEventDetailsBean.setProcess_event_id((Long) processEventRow.get("PROCESS_EVENT_ID"));
            processEventDetailsBean.setComponent_id((Long) processEventRow.get("COMPONENT_ID"));
            processEventDetailsBean.setImage_path((String) processEventRow.get("IMAGE_PATH"));
            processEventDetailsBean.setCommand_line((String) processEventRow.get("COMMAND_LINE"));
            processEventDetailsBean.setProcess_uu_id((String) processEventRow.get("PROCESS_UUID"));
            processEventDetailsBean.setProcess_id((Long) processEventRow.get("PROCESS_ID"));
            processEventDetailsBean.setParent_process_event_id((Long) processEventRow.get("PARENT_PROCESS_EVENT_ID"));
            processEventDetailsBean.setCreated_time((Long) processEventRow.get("CREATED_TIME"));
            // The same CREATED_TIME value is stored both raw and as the string produced by
            // Utils.getTime, so both forms always come from one column read.
            String createdTime = Utils.getTime((Long) processEventRow.get("CREATED_TIME"));
            processEventDetailsBean.setCreated_time_str(createdTime); 
            processEventDetailsBean.setEnd_time((Long) processEventRow.get("END_TIME"));
            processEventDetailsBean.setEvent_time((Long) processEventRow.get("EVENT_TIME"));
        }catch(Exception e){
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception while  setProcessEventDetails in EDRBeanSetting", e);
            
        }
        return processEventDetailsBean;
    }

    /**
     * Copies the process-info columns in a fixed order. A cast or setter failure stops the copy
     * there, and the partly filled bean is still returned rather than null.
     */
    public EDRProcessInfoBean setProcessInfoDetails(Row processInfoRow) {
        EDRProcessInfoBean processInfoBean = new EDRProcessInfoBean();
        try{
            processInfoBean.setProcess_id((Long) processInfoRow.get("PROCESS_ID"));
            processInfoBean.setProduct((String) processInfoRow.get("PRODUCT"));
            processInfoBean.setPublisher((String) processInfoRow.get("PUBLISHER"));
            processInfoBean.setCompany((String) processInfoRow.get("COMPANY"));
            processInfoBean.setDescription((String) processInfoRow.get("DESCRIPTION"));
            processInfoBean.setInternal_name((String) processInfoRow.get("INTERNAL_NAME"));
            processInfoBean.setCopy_rights((String) processInfoRow.get("COPY_RIGHTS"));
            processInfoBean.setOrg_file_name((String) processInfoRow.get("ORG_FILE_NAME"));
            processInfoBean.setProduct_version((String) processInfoRow.get("PRODUCT_VERSION"));
            processInfoBean.setMime_type((String) processInfoRow.get("MIME_TYPE"));
            processInfoBean.setFile_version((String) processInfoRow.get("FILE_VERSION"));
            processInfoBean.setPermission((String) processInfoRow.get("PERMISSION"));
            processInfoBean.setDigest_algorithm((String) processInfoRow.get("DIGEST_ALGORITHM"));
            processInfoBean.setMd5_hash((String) processInfoRow.get("MD5HASH"));
            processInfoBean.setSha1((String) processInfoRow.get("SHA1"));
            processInfoBean.setSha256((String) processInfoRow.get("SHA256"));
            processInfoBean.setSha512((String) processInfoRow.get("SHA512"));
            processInfoBean.setThumb_print((String) processInfoRow.get("THUMBPRINT"));
            // IS_SIGNED is read as Boolean, and the BINARY_TYPE, MACHINE_TYPE and STATUS columns
            // as Integer, matching the wrapper casts used.
            processInfoBean.setIs_signed((Boolean) processInfoRow.get("IS_SIGNED"));
            processInfoBean.setSign_algorithm((String) processInfoRow.get("SIGN_ALGORITHM"));
            processInfoBean.setFile_type_ext((String) processInfoRow.get("FILE_TYPE_EXT"));
            processInfoBean.setFile_type((String) processInfoRow.get("FILE_TYPE"));
            processInfoBean.setBinary_type((Integer) processInfoRow.get("BINARY_TYPE"));
            processInfoBean.setMachine_type((Integer) processInfoRow.get("MACHINE_TYPE"));
            processInfoBean.setStatus((Integer) processInfoRow.get("STATUS"));
        }catch (Exception e){
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception while  setProcessInfoDetails in EDRBeanSetting", e);
        }
        return  processInfoBean;
    }

    /**
     * Selects every column of EDRProcessEvent where PROCESS_EVENT_ID equals the given id. Both an
     * empty result and any exception return null.
     */
    public Row gettingProcessRowAlone(long processEventId){
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("EDRProcessEvent"));
            sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
            Criteria processEventIdCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"), processEventId, QueryConstants.EQUAL);
            sq.setCriteria(processEventIdCriteria);
            DataObject DO = SyMUtil.getPersistence().get(sq);
            if (DO.isEmpty()){
                return null;
            }
            // getRow takes a row of EDRProcessEvent from the result set just fetched.
            return DO.getRow("EDRProcessEvent");
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while gettingProcessRowAlone", e);
            return null;
        }
    }

    /**
     * Looks up the event by SUP_EVENT_ID, joined to its component and to EDRIncidentAlertMapping,
     * and restricted by EDRSummaryHandler's customer criteria for customerId.
     */
    public JSONObject getSuspiciousEventRow(Long supEventId, long customerId) {
        try {
            Table table = new Table("EDRSuspiciousEvent");
            SelectQuery sq = new SelectQueryImpl(table);
            sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
            sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
            sq.addSelectColumn(new Column("EDRIncidentAlertMapping", "*"));
            sq.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin()); 
            // The inner join matches ALERT_ID to SUP_EVENT_ID, so an event with no mapping row
            // returns null just like a missing one.
            sq.addJoin(new Join("EDRSuspiciousEvent", "EDRIncidentAlertMapping", new String[]{"SUP_EVENT_ID"}, new String[]{"ALERT_ID"},Join.INNER_JOIN));
            Criteria sus_EventIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), supEventId, QueryConstants.EQUAL);
            // Events that fail the customer criteria are filtered out here, so they come back as
            // null rather than as a different error.
            sq.setCriteria(sus_EventIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerId)));
            DataObject DO = SyMUtil.getPersistence().get(sq);
            if (DO.isEmpty()){
                return null;
            }
            Row suspiciousEventRow = DO.getRow("EDRSuspiciousEvent");
            // Only the event id, UUID and component id are returned, even though component and
            // mapping columns are selected too. Callers must use these exact mixed-case keys.
            JSONObject suspiciousEvent = new JSONObject();
            suspiciousEvent.put("suspEventID",suspiciousEventRow.get("SUP_EVENT_ID"));
            suspiciousEvent.put("SuspEventUUID",suspiciousEventRow.get("EVENT_UUID"));
            suspiciousEvent.put("componentId",suspiciousEventRow.get("COMPONENT_ID"));
            return suspiciousEvent;
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while getEDRSuspiciousEventRowAlone", e);
            return null;
        }
    }
}
