/*
 * Persists EDR component registrations in the ManagedEDRComponent table, together with their
 * health-tracking, server-token and error-code child rows, all keyed by COMPONENT_ID. Registration
 * paths look a component up by resource id or component id through one shared select query that
 * left-joins the three child tables. They then either add a full set of new rows or update the
 * existing ones in a single DataObject write. Error-code rows are added, replaced or cleared as a
 * component moves between failure and managed status. Resource-id changes rewrite the RESOURCE_ID
 * column, while deletions go straight to the table or, depending on the addon status, to the addon
 * manage and selective-enable handlers. Most write paths log failures and rethrow them as
 * EDRMessageException with a generic message, while deleteComponent,
 * deleteComponentExcludingResource and componentResourceIdChanged log and swallow them.
 */
package com.me.edr.core.registration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.health.EDRHealthTrackingConstants;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRComponentRegistrationUtil {

    /**
     * Shared instance returned by getInstance; it is created on the first call and reused for
     * every later call.
     */
    private static EDRComponentRegistrationUtil util;

    public static EDRComponentRegistrationUtil getInstance() {
        if (util == null) {
            util = new EDRComponentRegistrationUtil();
        }
        return util;
    }

    /**
     * Sets the REMARKS column of the given component row from the "remarks"
     * value of the component details, or clears it when that value is missing or empty.
     *
     * @param componentDetails
     * @param component
     */
    public void updateComponentRemarks(JSONObject componentDetails, Row component) {

        // org.json holds a JSON null as JSONObject.NULL, whose equals(null) is true, so
        // {"remarks": null} clears REMARKS just as a missing key or "" does.
        if (!(componentDetails.has("remarks")) || componentDetails.get("remarks").equals("") || componentDetails.get("remarks").equals(null)) {
            component.set("REMARKS", null);
        } else {
            component.set("REMARKS", componentDetails.getString("remarks"));
        }
    }

    /*on add/Manage component SetComponentSuspendedStatus in Managed edr component table */
    public Boolean setComponentSuspendedStatus(Long resourceId, Long customerID) throws Exception {
        // Maps the customer's addon status to IS_SUSPENDED: status 2 returns the selective-enable
        // scope check for this resource, status 0 returns true, and every other value returns
        // false.
        int addonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
        if (addonStatus == 2) {
            return EDRSelectiveEnableHandler.getInstance().isTheComponentUnderEDRScope(resourceId, customerID);
        } else if (addonStatus == 0) {
            return true;
        }
        return false;
    }

    /**
     * Registers or re-registers the component for the details' resource_id and returns its
     * COMPONENT_ID. With no existing row it inserts the component, health and token rows together.
     * With an existing row it marks the component managed again, refreshes version, UDID, times
     * and remarks, creates or refreshes the health and token rows, writes them in one update, then
     * deletes the component's error-code row.
     */
    protected long addComponent(JSONObject componentDetails, Long customerId) throws EDRMessageException {
        try {
            // getLong throws when resource_id is missing or not numeric, and the catch at the end
            // of the method turns that into EDRMessageException.
            Long resourceId = componentDetails.getLong("resource_id");
            SelectQuery sQuery = getComponentSelectQueryForRes(resourceId);
            DataObject DO = SyMUtil.getPersistence().get(sQuery);
            Long currentTime = SyMUtil.getCurrentTime();
            Long componentId = null;

            if (DO.isEmpty()) {
                Row componentRow = new Row("ManagedEDRComponent");
                // The cast needs component_version to be present and a string; a missing key
                // throws from get.
                componentRow.set("COMPONENT_VERSION", (String) componentDetails.get("component_version"));
                // UDID holds the resource id as text, so resource 1234 gives UDID "1234".
                componentRow.set("UDID", resourceId.toString());
                componentRow.set("COMPONENT_STATUS", EDRComponentRegistrationConstant.COMPONENT_MANAGED);
                componentRow.set("STATUS_UPDATE_TIME", currentTime);
                componentRow.set("ACTIVATED_TIME", currentTime);
                componentRow.set("CUSTOMER_ID", customerId);
                // IS_SUSPENDED and CUSTOMER_ID are set only when the row is created; the
                // re-registration branch leaves both as stored.
                componentRow.set("IS_SUSPENDED", setComponentSuspendedStatus(resourceId, customerId));
                updateComponentRemarks(componentDetails, componentRow);
                componentRow.set("RESOURCE_ID", resourceId);
                Row componentHealthRow = new Row("EDRComponentHealthTrackingInfo");
                // Child rows copy whatever COMPONENT_ID the unsaved component row holds, and the
                // persisted id is read back from the DataObject returned by add, not from
                // componentRow.
                componentHealthRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                componentHealthRow.set("LAST_CONTACT_TIME", currentTime);
                Row agentToken = new Row("EDRServerToken");
                agentToken.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                // optString and optInt fall back to "" and 0, so details without hashCount store 0
                // as both the current and the maximum count.
                agentToken.set("AGENT_MESSAGE", componentDetails.optString("initialVector"));
                agentToken.set("CURRENT_HASH_COUNT", componentDetails.optInt("hashCount"));
                agentToken.set("MAX_HASH_COUNT", componentDetails.optInt("hashCount"));
                agentToken.set("LAST_UPDATE_TIME", currentTime);
                DO.addRow(componentRow);
                DO.addRow(agentToken);
                DO.addRow(componentHealthRow);
                // add returns the DataObject as written, which is why DO is reassigned before the
                // id is read from it.
                DO = SyMUtil.getPersistence().add(DO);
                componentId = (Long) DO.getFirstRow("ManagedEDRComponent").get("COMPONENT_ID");

            } else {
                Row componentRow = DO.getFirstRow("ManagedEDRComponent");
                int status = (Integer) componentRow.get("COMPONENT_STATUS");
                // An already managed row is only logged; the method still overwrites it and
                // returns the same COMPONENT_ID.
                if (status == EDRComponentRegistrationConstant.COMPONENT_MANAGED) {
                    EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "Resource Id already mapped with another component ");
                }
                componentRow.set("COMPONENT_STATUS", EDRComponentRegistrationConstant.COMPONENT_MANAGED);
                componentRow.set("COMPONENT_VERSION", (String) componentDetails.get("component_version"));
                componentRow.set("UDID", resourceId.toString());
                componentRow.set("COMPONENT_STATUS", EDRComponentRegistrationConstant.COMPONENT_MANAGED);
                componentRow.set("STATUS_UPDATE_TIME", currentTime);
                componentRow.set("ACTIVATED_TIME", currentTime);
                updateComponentRemarks(componentDetails, componentRow);
                DO.updateRow(componentRow);
                // The shared select left-joins the child tables, so these lookups are null when no
                // child row exists, and the row is then created instead of updated.
                Row componentHealthRow = DO.getRow("EDRComponentHealthTrackingInfo");
                if (componentHealthRow == null) {
                    componentHealthRow = new Row("EDRComponentHealthTrackingInfo");
                    componentHealthRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                    componentHealthRow.set("LAST_CONTACT_TIME", currentTime);
                    DO.addRow(componentHealthRow);
                } else {
                    componentHealthRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                    componentHealthRow.set("LAST_CONTACT_TIME", currentTime);
                    DO.updateRow(componentHealthRow);
                }
                Row agentToken = DO.getRow("EDRServerToken");
                if (agentToken == null) {
                    agentToken = new Row("EDRServerToken");
                    agentToken.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                    agentToken.set("AGENT_MESSAGE", componentDetails.optString("initialVector"));
                    agentToken.set("CURRENT_HASH_COUNT", componentDetails.optInt("hashCount"));
                    agentToken.set("MAX_HASH_COUNT", componentDetails.optInt("hashCount"));
                    agentToken.set("LAST_UPDATE_TIME", currentTime);
                    DO.addRow(agentToken);
                } else {
                    // On an existing token the hash counts are reset so that current equals
                    // maximum again; for example, hashCount 50 sets both to 50.
                    agentToken.set("AGENT_MESSAGE", componentDetails.optString("initialVector"));
                    agentToken.set("CURRENT_HASH_COUNT", componentDetails.optInt("hashCount"));
                    agentToken.set("MAX_HASH_COUNT", componentDetails.optInt("hashCount"));
                    agentToken.set("LAST_UPDATE_TIME", currentTime);
                    DO.updateRow(agentToken);
                } // Agent Token => [END]
                DO = SyMUtil.getPersistence().update(DO);
                // The error-code row is removed only after the update has succeeded. A failure in
                // that delete is caught by the surrounding catch like any other. The new-component
                // branch has no error row to clear.
                componentId = (Long) DO.getFirstRow("ManagedEDRComponent").get("COMPONENT_ID");

                // update error code info
                getInstance().deleteErrorCode(componentId);
            }
            return componentId;
        } catch (Exception e) {
            // Every failure, whether a JSON read or a persistence error, is logged with its cause
            // and rethrown as a generic EDRMessageException without the cause attached.
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while adding Managed EDR component", e);
            throw new EDRMessageException("Exception while component registration");

        }

    }

    /**
     * Records a failed registration with errorStatus and the "ErrorCode" from the details. The
     * lookup is by componentId when it is non-null and non-zero, otherwise by parsing
     * "resource_id". Long.parseLong throws on a missing or non-numeric id, and that surfaces as
     * EDRMessageException, as does a componentId with no component row.
     */
    protected void addOrUpdateComponentRegistrationFailure(JSONObject componentDetails, Long customerId, int errorStatus, Long componentId) throws EDRMessageException {
        try {
            Long resourceId = -1L;
            SelectQuery sQuery;
            // Both null and 0 count as no componentId, so a caller passing 0 gets the resource_id
            // lookup.
            if (componentId != null && componentId != 0L) {
                sQuery = getComponentSelectQueryForComId(componentId);
            } else {
                String resString = componentDetails.optString("resource_id");
                resourceId = Long.parseLong(resString);
                sQuery = getComponentSelectQueryForRes(resourceId);
            }
            // getInt throws when ErrorCode is missing, before any row is read or written.
            Integer error_code = componentDetails.getInt("ErrorCode");

            DataObject DO = SyMUtil.getPersistence().get(sQuery);
            // A component id with no row is reported, not stored as a new component for
            // resource -1.
            if (DO.isEmpty() && componentId != null && componentId != 0L) {
                // The catch at the end of the method also catches this exception, so the caller
                // sees the generic registration message, not "No component found".
                throw new EDRMessageException("No component found");
            }
            // The new component starts in errorStatus with an empty version, plus its error-code,
            // health and token rows, all added in one write.
            if (DO.isEmpty()) {
                Long currentTime = SyMUtil.getCurrentTime();
                Row componentRow = new Row("ManagedEDRComponent");
                componentRow.set("UDID", resourceId.toString());
                componentRow.set("COMPONENT_STATUS", errorStatus);
                componentRow.set("STATUS_UPDATE_TIME", currentTime);
                componentRow.set("CUSTOMER_ID", customerId);
                componentRow.set("COMPONENT_VERSION", "");
                componentRow.set("ACTIVATED_TIME", currentTime);
                componentRow.set("IS_SUSPENDED", setComponentSuspendedStatus(resourceId, customerId));
                updateComponentRemarks(componentDetails, componentRow);
                componentRow.set("RESOURCE_ID", resourceId);
                Row errorRow = new Row("ManagedEDRComponentToErrCode");
                errorRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                errorRow.set("ERROR_CODE", error_code);
                Row componentHealthRow = new Row("EDRComponentHealthTrackingInfo");
                componentHealthRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                componentHealthRow.set("LAST_CONTACT_TIME", currentTime);
                Row agentToken = new Row("EDRServerToken");
                agentToken.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                agentToken.set("AGENT_MESSAGE", componentDetails.optString("initialVector"));
                agentToken.set("CURRENT_HASH_COUNT", componentDetails.optInt("hashCount"));
                agentToken.set("MAX_HASH_COUNT", componentDetails.optInt("hashCount"));
                agentToken.set("LAST_UPDATE_TIME", currentTime);
                DO.addRow(componentRow);
                DO.addRow(errorRow);
                DO.addRow(componentHealthRow);
                DO.addRow(agentToken);
                DO = SyMUtil.getPersistence().add(DO);
            } else {
                // Unlike addComponent, this branch keeps the version, UDID and ACTIVATED_TIME as
                // stored and changes only the status, remarks and STATUS_UPDATE_TIME.
                Row errorRow = DO.getRow("ManagedEDRComponentToErrCode");
                Row componentRow = DO.getRow("ManagedEDRComponent");
                Row componentHealthRow = DO.getRow("EDRComponentHealthTrackingInfo");
                componentRow.set("COMPONENT_STATUS", errorStatus);
                updateComponentRemarks(componentDetails, componentRow);
                componentRow.set("STATUS_UPDATE_TIME", SyMUtil.getCurrentTime());
                DO.updateRow(componentRow);
                if (errorRow == null) {
                    errorRow = new Row("ManagedEDRComponentToErrCode");
                    errorRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                    errorRow.set("ERROR_CODE", error_code);
                    DO.addRow(errorRow);
                } else {
                    errorRow = new Row("ManagedEDRComponentToErrCode");
                    errorRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                    errorRow.set("ERROR_CODE", error_code);
                    DO.updateRow(errorRow);
                }
                // A failed registration still refreshes LAST_CONTACT_TIME, or creates the health
                // row when none exists.
                if (componentHealthRow == null) {
                    componentHealthRow = new Row("EDRComponentHealthTrackingInfo");
                    componentHealthRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                    componentHealthRow.set("LAST_CONTACT_TIME", SyMUtil.getCurrentTime());
                    DO.addRow(componentHealthRow);
                } else {
                    componentHealthRow.set("LAST_CONTACT_TIME", SyMUtil.getCurrentTime());
                    DO.updateRow(componentHealthRow);
                }
                // The returned DataObject is not kept, since nothing is read from it afterwards.
                SyMUtil.getPersistence().update(DO);
            }

        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while adding Managed EDR component", e);
            throw new EDRMessageException("Exception while component registration");
        }
    }

    /**
     * Returns the Resource NAME for the component mapped to resourceId, or null when no component
     * row exists. The whole body runs inside the try, so any failure is logged and null is
     * returned; the declared DataAccessException never escapes.
     */
    public String getMachineNameFromComponentResourceId(Long resourceId) throws DataAccessException {
        String machineName = null;
        try {
            Table table = new Table("ManagedEDRComponent");
            SelectQuery sq = new SelectQueryImpl(table);
            Column col1 = new Column("ManagedEDRComponent", "COMPONENT_ID");
            Column col2 = new Column("ManagedEDRComponent", "RESOURCE_ID");
            Column col3 = new Column("Resource", "RESOURCE_ID");
            Column col4 = new Column("Resource", "NAME");
            ArrayList colList = new ArrayList();
            colList.add(col1);
            colList.add(col2);
            colList.add(col3);
            colList.add(col4);
            sq.addSelectColumns(colList);
            // LEFT_JOIN keeps the component row even when Resource has no matching row.
            Join join1 = new Join("ManagedEDRComponent", "Resource",
                    new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            sq.addJoin(join1);
            Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            sq.setCriteria(componentIdCriteria);
            DataObject DO = SyMUtil.getPersistence().get(sq);
            if (!DO.isEmpty()) {
                machineName = (String) DO.getFirstRow("Resource").get("NAME");
            }
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while getMachineNameFromComponent", e);
        }
        return machineName;
    }

    /**
     * Sets the version, marks the component managed and stamps STATUS_UPDATE_TIME in one UPDATE
     * matched by COMPONENT_ID.
     */
    protected void updateComponentVersion(Long componentId, String componentVersion) throws EDRMessageException {
        UpdateQuery uQuery = new UpdateQueryImpl("ManagedEDRComponent");
        uQuery.setUpdateColumn("COMPONENT_VERSION", componentVersion);
        uQuery.setUpdateColumn("STATUS_UPDATE_TIME", SyMUtil.getCurrentTime());
        uQuery.setUpdateColumn("COMPONENT_STATUS", EDRComponentRegistrationConstant.COMPONENT_MANAGED);
        uQuery.setCriteria(getComponentIdCriteria(componentId));
        try {
            int updatedRows = SyMUtil.getPersistence().update(uQuery);
            // Zero updated rows means the id matched nothing; the throw is caught just below and
            // rethrown with the same message.
            if (updatedRows == 0) {
                throw new EDRMessageException("No component found");
            }
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while updating Managed EDR component version", e);
            throw new EDRMessageException("No component found");
        }
    }

    /**
     * Remaps componentId to resourceId only when no component already holds that resource id.
     */
    protected void updateComponentsResourceId(Long componentId, Long resourceId) throws EDRMessageException {
        SelectQuery sQuery = getComponentSelectQueryForRes(resourceId);
        try {
            DataObject DO = SyMUtil.getPersistence().get(sQuery);
            if (!DO.isEmpty()) {
                // The catch below also catches this refusal, so the caller receives the generic
                // registration message instead of this one.
                throw new EDRMessageException("Resource id is already mapper with another component");
            }
            updateComponentRel(componentId, resourceId);
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while updating Managed EDR component version", e);
            throw new EDRMessageException("Exception while component registration");
        }
    }

    /**
     * Rewrites RESOURCE_ID for one component. The affected-row count is not checked, so an unknown
     * componentId changes nothing and raises no error.
     */
    private void updateComponentRel(Long componentId, Long resourceId) throws EDRMessageException {
        try {
            UpdateQuery uQuery = new UpdateQueryImpl("ManagedEDRComponent");
            uQuery.setUpdateColumn("RESOURCE_ID", resourceId);
            uQuery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
            SyMUtil.getPersistence().update(uQuery);
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while updating resource id", e);
            throw new EDRMessageException("Exception while component registration");
        }

    }

    /**
     * The lookup builders all start from getComponentSelectQuery, so each result carries the
     * component row plus whatever child rows exist for it.
     */
    private SelectQuery getComponentSelectQueryForRes(Long resourceId) {
        SelectQuery sQuery = getComponentSelectQuery();
        Criteria cResourceId = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        sQuery.setCriteria(cResourceId);
        return sQuery;
    }

    private SelectQuery getComponentSelectQueryForUDID(String UDID) {
        SelectQuery sQuery = getComponentSelectQuery();
        Criteria cUdid = new Criteria(new Column("ManagedEDRComponent", "UDID"), UDID, QueryConstants.EQUAL);
        sQuery.setCriteria(cUdid);
        return sQuery;
    }

    public int getRegisteredComponentsCount() throws Exception {
        return DBUtil.getRecordCount("ManagedEDRComponent", "RESOURCE_ID", null);
    }

    private SelectQuery getComponentSelectQueryForComId(Long componentId) {
        SelectQuery sQuery = getComponentSelectQuery();
        Criteria cComponentId = getComponentIdCriteria(componentId);
        sQuery.setCriteria(cComponentId);
        return sQuery;
    }

    /**
     * updateComponentVersion, updateComponentStatus and getComponentSelectQueryForComId all use
     * this criteria, so they match on the same column.
     */
    public Criteria getComponentIdCriteria(Long componentId) {
        return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
    }

    public Criteria getResourceListINCriteria(Long[] resourceIDs) {
        return new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceIDs, QueryConstants.IN);
    }

    public Criteria getResourceListNotINCriteria(Object[] resourceIDs) {
        return new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceIDs, QueryConstants.NOT_IN);
    }

    /**
     * Every join is a LEFT_JOIN on COMPONENT_ID, so a component with no error, health or token row
     * is still returned, and those tables simply have no rows in the DataObject; callers must
     * handle null from getRow for them. All columns of the four tables are selected so that whole
     * rows can be changed and written back.
     */
    private SelectQuery getComponentSelectQuery() {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));
        sQuery.addJoin(getErrorCodeJoin());
        sQuery.addJoin(getHealthJoin());
        sQuery.addJoin(getAgentTokenJoin());
        sQuery.addSelectColumn(Column.getColumn("ManagedEDRComponent", "*"));
        sQuery.addSelectColumn(Column.getColumn("EDRComponentHealthTrackingInfo", "*"));
        sQuery.addSelectColumn(Column.getColumn("ManagedEDRComponentToErrCode", "*"));
        sQuery.addSelectColumn(Column.getColumn("EDRServerToken", "*"));
        return sQuery;
    }

    private Join getErrorCodeJoin() {
        return new Join("ManagedEDRComponent", "ManagedEDRComponentToErrCode",
                new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
    }

    private Join getHealthJoin() {
        return new Join("ManagedEDRComponent", "EDRComponentHealthTrackingInfo",
                new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
    }

    private Join getAgentTokenJoin() {
        return new Join("ManagedEDRComponent", "EDRServerToken",
                new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN);
    }

    /**
     * Removes components for the given resources of the current customer, chosen by addon status.
     * Status 1 deletes the components directly. Status 2 first removes the EDR-managed resource
     * entries and every CG membership, then deletes the components. Any other status does nothing
     * beyond logging. Failures are logged and not rethrown.
     */
    public void deleteComponent(Long[] resourceId) {
        EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "----- EDR Remove computer triggered -----");
        try {
            long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            int currentAddonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
            if (currentAddonStatus == 1) {
                EDRComponentManageHandler.getInstance().deleteComponentsPresentInTheArrayList(resourceId, customerID);
            } else if (currentAddonStatus == 2) {
                // Arrays.asList wraps the array as a fixed-size list that both handler calls
                // share.
                List removableResourceList = Arrays.asList(resourceId);
                EDRComponentManageHandler.getInstance().removeEDRManagedResource(removableResourceList, customerID);
                EDRSelectiveEnableHandler.getInstance().deleteCGMemberFromAllCG(removableResourceList);
                EDRComponentManageHandler.getInstance().deleteComponentsPresentInTheArrayList(resourceId, customerID);
            }
            EDRLogger.COMPONENT_REGISTRATION.log(Level.INFO, "---- EDR Remove computer process end -----");

        } catch (Exception ex) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while deleting computers", ex);
        }
    }

    /**
     * The only criterion is NOT IN, so every component row whose resource id is absent from the
     * array is deleted, whatever its customer. Failures are logged and swallowed.
     */
    public void deleteComponentExcludingResource(Long[] resourceId) {
        DeleteQuery dQUery = new DeleteQueryImpl("ManagedEDRComponent");
        dQUery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId, QueryConstants.NOT_IN));
        try {
            SyMUtil.getPersistence().delete(dQUery);
        } catch (DataAccessException e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while deleting free edition computers", e);
        }
    }

    // resourcesList holds pairs of old and new resource ids: [old, new, old, new, ...]
    public void componentResourceIdChanged(Long[] resourcesList) {
        // Loading both the old and the new ids in one query lets the loop check whether a new id
        // is already taken without another read.
        SelectQuery selectQuery = getComponentSelectQuery();
        Criteria cResourcesId = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourcesList, QueryConstants.IN);
        selectQuery.setCriteria(cResourcesId);
        try {
            DataObject DO = SyMUtil.getPersistence().get(selectQuery);
            if (!DO.isEmpty()) {
                // The body advances i a second time, so each pass handles one pair: for [10, 20,
                // 11, 21] the passes run with i = 0 (10 to 20) and i = 2 (11 to 21).
                for (int i = 0; i < resourcesList.length; i++) {
                    Long oldResourceId = resourcesList[i];
                    Long newResourceId = resourcesList[++i];
                    Criteria cNewResourceId = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), newResourceId, QueryConstants.EQUAL);
                    Row newRow = DO.getRow("ManagedEDRComponent", cNewResourceId);
                    if (newRow != null) {
                        EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "New resource ID already mapped with a component");
                        // Returning here skips the final persistence update, so pairs already
                        // rewritten earlier in this call are not saved either.
                        return;
                    }
                    Criteria cOldResourceId = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), oldResourceId, QueryConstants.EQUAL);
                    Row oldRow = DO.getRow("ManagedEDRComponent", cOldResourceId);
                    // Rows change only in memory until the single update after the loop.
                    oldRow.set("RESOURCE_ID", newResourceId);
                    DO.updateRow(oldRow);
                }
                SyMUtil.getPersistence().update(DO);
            }
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while deleting free edition computers", e);
        }
    }

    /**
     * Sets the status and STATUS_UPDATE_TIME matched by COMPONENT_ID. REMARKS is written only for
     * DRIVER_STALLED_ERROR, so every other error code leaves the stored remarks in place. The
     * affected-row count is not checked.
     */
    public void updateComponentStatus(Long componentId, int managedStatus, long errorCode) throws EDRMessageException {
        UpdateQuery uQuery = new UpdateQueryImpl("ManagedEDRComponent");
        uQuery.setUpdateColumn("COMPONENT_STATUS", managedStatus);
        uQuery.setUpdateColumn("STATUS_UPDATE_TIME", SyMUtil.getCurrentTime());
        if(errorCode == EDRHealthTrackingConstants.DRIVER_STALLED_ERROR){
            uQuery.setUpdateColumn("REMARKS", "EDR_DRIVER_CRASH");
        }
        uQuery.setCriteria(getComponentIdCriteria(componentId));
        try {
            SyMUtil.getPersistence().update(uQuery);
        } catch (Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while updating Managed EDR component version,status and remarks", e);
            throw new EDRMessageException("Exception while component registration");
        }
    }

    /**
     * Looks up the component with the full joined query and returns its RESOURCE_ID. Any exception
     * is logged without its stack trace and rethrown as EDRMessageException.
     */
    public Long getResourceIdAssociated(Long componentID) throws EDRMessageException {
        Long resourceId = null;
        try {
            SelectQuery selectQuery = getComponentSelectQuery();
            selectQuery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL));
            DataObject DO = SyMUtil.getPersistence().get(selectQuery);
            Row compRow = DO.getRow("ManagedEDRComponent");
            resourceId = (Long) compRow.get("RESOURCE_ID");
        } catch (Exception ex) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while get ResourceId Associated component");
            throw new EDRMessageException("Exception while get ResourceId Associated component");
        }
        return resourceId;
    }

    /**
     * Builds a map from COMPONENT_ID to RESOURCE_ID with one IN query. Ids with no component row
     * are absent from the map, and DataAccessException reaches the caller unchanged.
     */
    public Map getResourceIdsAssociatedAsMap(List componentIds) throws DataAccessException {
        Map componentResourceMap = new HashMap();
        SelectQuery selectQuery = getComponentSelectQuery();
        selectQuery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentIds.toArray(), QueryConstants.IN));
        DataObject DO = SyMUtil.getPersistence().get(selectQuery);
        Row row = null;
        for (Iterator itr = DO.getRows("ManagedEDRComponent"); itr.hasNext();) {
            row = (Row) itr.next();
            Long resourceId = row.getLong("RESOURCE_ID");
            Long componentId = row.getLong("COMPONENT_ID");
            componentResourceMap.put(componentId, resourceId);
        }    
        return componentResourceMap;
    }

    /**
     * Reads only the error-code table for one component, without the component joins used
     * elsewhere.
     */
    private SelectQuery getEDRErrorCodeSQ(Long componentID) {
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ManagedEDRComponentToErrCode"));
        sQuery.addSelectColumn(new Column("ManagedEDRComponentToErrCode", "*"));
        sQuery.setCriteria(new Criteria(new Column("ManagedEDRComponentToErrCode", "COMPONENT_ID"), componentID, QueryConstants.EQUAL));

        return sQuery;
    }

    /**
     * Inserts the component's error-code row, or overwrites ERROR_CODE on the existing one, and
     * writes either case through one persistence update. A null extendedData leaves
     * ERROR_EXTENDED_DATA unset on insert and unchanged on update, so old extended data survives a
     * new code passed without it.
     */
    public void addOrUpdateErrorCode(Long componentId, Integer errorCode, String extendedData) throws EDRMessageException {
        try {
            DataObject DO = SyMUtil.getPersistence().get(getEDRErrorCodeSQ(componentId));
            if (DO.isEmpty()) {
                Row errorCodeRow = new Row("ManagedEDRComponentToErrCode");
                errorCodeRow.set("COMPONENT_ID", componentId);
                errorCodeRow.set("ERROR_CODE", errorCode);
                if (extendedData != null) {
                    errorCodeRow.set("ERROR_EXTENDED_DATA", extendedData);
                }
                DO.addRow(errorCodeRow);
            } else {
                Row errorCodeRow = DO.getRow("ManagedEDRComponentToErrCode");
                errorCodeRow.set("ERROR_CODE", errorCode);
                if (extendedData != null) {
                    errorCodeRow.set("ERROR_EXTENDED_DATA", extendedData);
                }
                DO.updateRow(errorCodeRow);
            }
            SyMUtil.getPersistence().update(DO);
        } catch (Exception ex) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while addOrUpdate the Error code details details");
            throw new EDRMessageException("Exception while addOrUpdate the Error code details details");
        }
    }

    /**
     * Removes the component's error-code row if one exists; with none, nothing is written.
     * addComponent calls this after re-registering an existing component.
     */
    public void deleteErrorCode(Long componentId) throws EDRMessageException {
        try {
            DataObject DO = SyMUtil.getPersistence().get(getEDRErrorCodeSQ(componentId));
            if (!DO.isEmpty()) {
                Row errorCodeRow = DO.getRow("ManagedEDRComponentToErrCode");
                DO.deleteRow(errorCodeRow);
                SyMUtil.getPersistence().update(DO);
            }
        } catch (Exception ex) {
            // Failures are logged without the cause and rethrown, so a caller such as addComponent
            // fails as well.
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while delete Error code details");
            throw new EDRMessageException("Exception while delete Error code details");
        }
    }

}
