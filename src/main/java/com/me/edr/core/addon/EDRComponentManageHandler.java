/*
 * Keeps a customer's ManagedEDRComponent rows in step with which resources are managed. A new
 * resource gets a yet-to-enable row, and rows are removed, suspended or marked deactivated as
 * resources leave management or components are deactivated. Reads load rows into DataObjects
 * through the persistence layer. Bulk changes are sent as delete and update queries scoped by
 * CUSTOMER_ID, mostly built with the criteria helpers near the end. addComponent only edits a
 * DataObject in memory, such as one from getEdrManagedComputersDO, so the caller must persist it.
 * The count method adds a not-suspended filter and role-based scoping before it runs the count
 * query.
 */
package com.me.edr.core.addon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.registration.handler.EDRComponentRegistrationConstant;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class EDRComponentManageHandler {
    /**
     * Shared instance created by getInstance. The class keeps no other state, so each method works
     * only through its arguments and the database.
     */
    public static EDRComponentManageHandler handler = null;
    public EDRComponentManageHandler() {

    }

    public static EDRComponentManageHandler getInstance(){
        if(handler == null){
            handler = new EDRComponentManageHandler();
        }
        return handler;
    }

    /**
     * Loads every column of the customer's component rows. On any failure it logs and returns
     * null, so callers must check for null before using the DataObject.
     */
    public DataObject getEdrManagedComputersDO(Long customerID){
        DataObject DO = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedEDRComponent"));
            sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
            sq.setCriteria(new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            DO = SyMUtil.getPersistence().get(sq);
        }catch (Exception ex){
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "Exception while get EDR Managed Computers DO", ex);
        }
        return DO;
    }

    /**
     * Builds a row for a resource that has no component yet, without saving it. The row has status
     * yet-to-enable and version "---", UDID is the resource ID as text, and the status and
     * activation times are the same current time. A null resourceID throws on toString.
     */
    public Row setComponentData(Long resourceID , Long customerID){
        Long currentTime = SyMUtil.getCurrentTime();
        Row componentRow = new Row("ManagedEDRComponent");
        componentRow.set("COMPONENT_VERSION", "---");
        componentRow.set("UDID", resourceID.toString());
        componentRow.set("COMPONENT_STATUS", EDRComponentRegistrationConstant.COMPONENT_YET_TO_ENABLE);
        componentRow.set("STATUS_UPDATE_TIME", currentTime);
        componentRow.set("ACTIVATED_TIME", currentTime);
        componentRow.set("CUSTOMER_ID", customerID);
        componentRow.set("REMARKS", "ComponentYetToRegister");
        componentRow.set("RESOURCE_ID", resourceID);
        return componentRow;
    }

    /**
     * Looks the resource up in the given DataObject, not the database. If it is absent, a fresh
     * yet-to-enable row is added. If it is present, IS_SUSPENDED is cleared, so a returning
     * resource resumes instead of getting a duplicate row. Errors, including a null DataObject,
     * are logged and swallowed.
     */
    public void addComponent(DataObject edrManagedComputersDO, Long resourceID,Long customerID){
        try{
            Criteria resCri = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceID,  QueryConstants.EQUAL);
            Row edrManagedComputerRow = edrManagedComputersDO.getRow("ManagedEDRComponent", resCri);
            if(edrManagedComputerRow == null){
                Row componentRow = setComponentData(resourceID,customerID);
                edrManagedComputersDO.addRow(componentRow);
            }
            else{
                edrManagedComputerRow.set("IS_SUSPENDED",false);
                edrManagedComputersDO.updateRow(edrManagedComputerRow);
            }
       }catch (Exception ex){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while ad managed edr component", ex);
        }
    }

    /**
     * Fetches only the four columns that checkAndDeleteOrSuspendComponents reads. A null or empty
     * list adds no criteria, so the query then returns every component row of every customer.
     */
    public DataObject getEDRManagedComponentsDO(ArrayList resourceList) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedEDRComponent"));
        selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "COMPONENT_ID"));
        selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "COMPONENT_STATUS"));
        selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "IS_SUSPENDED"));
        if(resourceList != null && resourceList.size() > 0){
            selectQuery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN));
        }
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Prefetches the rows of all listed resources in one query. Then, for each resource that
     * isResStillManaged reports as no longer managed, it chooses delete or suspend from the row's
     * status. Rows that are already suspended are left alone. Each delete or suspend runs as its
     * own query against the database, while the prefetched DataObject is not refreshed.
     */
    public void checkAndDeleteOrSuspendComponents(final ArrayList resourceList, final Long customerID)throws DataAccessException{
        DataObject removableResourceDO = getEDRManagedComponentsDO(resourceList);
        for(Object resourceID : resourceList) {
            if(!EDRSelectiveEnableHandler.getInstance().isResStillManaged((Long)resourceID)){
                // A resource with no component row, such as one deleted by an earlier call, has
                // nothing to delete or suspend.
                Row componentRow = removableResourceDO.getRow("ManagedEDRComponent", new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                if(componentRow == null) {
                    continue;
                }
                int componentStatus = (Integer) componentRow.get("COMPONENT_STATUS");
                boolean isSuspend = componentRow.getBoolean("IS_SUSPENDED");
                // Yet-to-enable (50) and deactivated (2) components are deleted, others are suspended
                if (componentStatus == EDRComponentRegistrationConstant.COMPONENT_YET_TO_ENABLE || componentStatus == EDRComponentRegistrationConstant.COMPONENT_DEACTIVATED) {
                    deleteComponent((Long)resourceID, customerID);
                } else if(!isSuspend){
                    // Passing the resource ID limits the update to this one row. A null ID would
                    // make suspendComponents suspend every row of the customer.
                    suspendComponents((Long)resourceID, customerID);
                }
            }
        }
    }

    /**
     * Removes the row that matches both customer and resource. If no row matches, nothing is
     * deleted.
     */
    public void deleteComponent(Long resourceID, Long customerID) throws DataAccessException {
        DeleteQuery dQ = new DeleteQueryImpl("ManagedEDRComponent");
        Criteria customerIDCri = new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        Criteria resIDCri = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        dQ.setCriteria(customerIDCri.and(resIDCri));
        SyMUtil.getPersistence().delete(dQ);
    }
    
    /**
     * Every component of the customer whose resource is absent from the array is removed.
     */
    public void deleteComponentsNotPresentInTheArrayList(final Long[] resourceArray, final Long customerID) throws DataAccessException {
		final DeleteQuery deleteQuery = new DeleteQueryImpl("ManagedEDRComponent");
		final Criteria resIDListCri = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceArray, QueryConstants.NOT_IN);
		// Customer scoping is ANDed in, so rows of other customers are never touched, even though
		// their resources are also absent from the array.
		deleteQuery.setCriteria(this.getCustomerIDCri(customerID).and(resIDListCri));
		SyMUtil.getPersistence().delete(deleteQuery);
	}

    /**
     * Counterpart of the method above: removes only the listed resources of the customer and logs
     * the row count that the delete returns.
     */
    public void deleteComponentsPresentInTheArrayList(final Long[] resourceArray, final Long customerID) throws DataAccessException {
        final DeleteQuery deleteQuery = new DeleteQueryImpl("ManagedEDRComponent");
        final Criteria resIDListCri = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceArray, QueryConstants.IN);
        deleteQuery.setCriteria(this.getCustomerIDCri(customerID).and(resIDListCri));
        int deletedRows = SyMUtil.getPersistence().delete(deleteQuery);
        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[EDRComponentManageHandler] Cleared MANAGEDEDRCOMPONENT Count : {0}", new Object[]{deletedRows});
    }
    /**
     * Clears every yet-to-enable row of the customer, whatever the resource, through the status
     * criteria helper.
     */
    public void deleteYetToEnableComponents(final Long customerID)
            throws DataAccessException {
        final DeleteQuery dQ = new DeleteQueryImpl("ManagedEDRComponent");
        dQ.setCriteria(this.getCustomerIDCri(customerID).and(this.getComponentStatusCriteria(EDRComponentRegistrationConstant.COMPONENT_YET_TO_ENABLE)));
        SyMUtil.getPersistence().delete(dQ);
    }

    /**
     * A null array widens the delete to all of the customer's yet-to-enable rows, the same as
     * deleteYetToEnableComponents. Otherwise only listed resources in that state are removed. Rows
     * in any other status are kept in both cases.
     */
    public void deleteUnRegisteredYetToEnableComponents(final Long[] resources, final Long customerID) throws DataAccessException {
        final DeleteQuery deleteQuery = new DeleteQueryImpl("ManagedEDRComponent");
        final Criteria componentStatus = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), EDRComponentRegistrationConstant.COMPONENT_YET_TO_ENABLE, QueryConstants.EQUAL);
        if (resources != null) {
            final Criteria resCriteria = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resources, QueryConstants.IN);
            deleteQuery.setCriteria(this.getCustomerIDCri(customerID).and(resCriteria).and(componentStatus));
        } else {
            deleteQuery.setCriteria(this.getCustomerIDCri(customerID).and(componentStatus));
        }
        SyMUtil.getPersistence().delete(deleteQuery);
    }
    /**
     * Sets IS_SUSPENDED on one resource's row, or on every row of the customer when resourceID is
     * null. The update goes through getPersistenceLite, while the deletes use getPersistence.
     */
    public void suspendComponents(final Long resourceID, final Long customerID) throws DataAccessException {
        final UpdateQuery updateQuery = new UpdateQueryImpl("ManagedEDRComponent");
        if (resourceID == null) {
            updateQuery.setCriteria(this.getCustomerIDCri(customerID));
        } else {
            updateQuery.setCriteria(this.getCustomerIDCri(customerID).and(this.getResourceIDCri(resourceID)));
        }
        updateQuery.setUpdateColumn("IS_SUSPENDED", Boolean.TRUE);
        SyMUtil.getPersistenceLite().update(updateQuery);
    }
    /**
     * Suspends every customer row whose resource is outside resourceIDs, then deletes the
     * deactivated ones among them. Example: with rows for resources 1, 2 and 3 and the array {1},
     * rows 2 and 3 are suspended, and whichever of them is deactivated is then deleted.
     * Yet-to-enable and active rows stay, suspended.
     */
    public void suspendComponentsNotPresentInArray(final Object[] resourceIDs, final Long customerID) throws DataAccessException {
        final UpdateQuery updateQuery = new UpdateQueryImpl("ManagedEDRComponent");
        updateQuery.setCriteria(this.getCustomerIDCri(customerID).and(EDRComponentRegistrationUtil.getInstance().getResourceListNotINCriteria(resourceIDs)));
        updateQuery.setUpdateColumn("IS_SUSPENDED", Boolean.TRUE);
        SyMUtil.getPersistenceLite().update(updateQuery);
        this.deleteDeActivatedComponents(resourceIDs, customerID);
    }

    /**
     * With null resourceIDs, every deactivated row of the customer is deleted. Otherwise only
     * deactivated rows whose resource is outside the array go, which matches the rows
     * suspendComponentsNotPresentInArray has just suspended.
     */
    public void deleteDeActivatedComponents(final Object[] resourceIDs, final Long customerID) throws DataAccessException {
        final DeleteQuery deleteQuery = new DeleteQueryImpl("ManagedEDRComponent");
        final Criteria deactivatedComponentsCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), EDRComponentRegistrationConstant.COMPONENT_DEACTIVATED, QueryConstants.EQUAL);
        if (resourceIDs == null) {
            deleteQuery.setCriteria(this.getCustomerIDCri(customerID).and(deactivatedComponentsCriteria));
        } else {
            deleteQuery.setCriteria(this.getCustomerIDCri(customerID).and(EDRComponentRegistrationUtil.getInstance().getResourceListNotINCriteria(resourceIDs)).and(deactivatedComponentsCriteria));
        }
        SyMUtil.getPersistence().delete(deleteQuery);
    }
    /**
     * Resumes the customer's suspended rows. The IS_SUSPENDED TRUE criteria limits the update to
     * rows whose value actually changes.
     */
    public void undoAllSuspendedComponents(final Long customerID) throws DataAccessException {
        final UpdateQuery updateQuery = new UpdateQueryImpl("ManagedEDRComponent");
        updateQuery.setCriteria(this.getCustomerIDCri(customerID).and(this.getIsSuspendTRUECriteria()));
        updateQuery.setUpdateColumn("IS_SUSPENDED", Boolean.FALSE);
        SyMUtil.getPersistence().update(updateQuery);
    }

    /**
     * Deletes the listed resources of the customer from EDRManagedResources. ManagedEDRComponent
     * rows are not touched, so components need a separate call to the methods above. A null list
     * throws on toArray.
     */
    public void removeEDRManagedResource(final List<Long> removableResList, final Long customerID) throws DataAccessException {
        final DeleteQuery deleteQuery = new DeleteQueryImpl("EDRManagedResources");
        final Criteria customerIdCri = new Criteria(new Column("EDRManagedResources", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        deleteQuery.setCriteria(customerIdCri.and(new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), removableResList.toArray(), QueryConstants.IN)));
        SyMUtil.getPersistence().delete(deleteQuery);
    }
    /**
     * Loads one component by ID within the customer. A suspended component is deleted by its
     * resource ID. Any other component is kept with its status set to deactivated, which later
     * lets deleteDeActivatedComponents or checkAndDeleteOrSuspendComponents remove it. Any
     * failure, including an empty result, is logged and rethrown with the same "No component
     * found" message.
     */
    public void deActivateComponent(Long componentID, Long customerID) throws EDRMessageException {
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedEDRComponent"));
            selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "COMPONENT_ID"));
            selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "COMPONENT_STATUS"));
            selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "RESOURCE_ID"));
            selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "IS_SUSPENDED"));
            selectQuery.setCriteria(getCustomerIDCri(customerID).and(EDRComponentRegistrationUtil.getInstance().getComponentIdCriteria(componentID)));
            DataObject DO = SyMUtil.getPersistence().get(selectQuery);
            if(DO.isEmpty()){
                throw new EDRMessageException("No component found");
            }
            // getRow returns a single row, so only one component is handled per call.
            Row componentRow = DO.getRow("ManagedEDRComponent");
            if(componentRow.getBoolean("IS_SUSPENDED")){
                getInstance().deleteComponentsPresentInTheArrayList(new Long[]{componentRow.getLong("RESOURCE_ID")},customerID);
            }
            else{
                componentRow.set("COMPONENT_STATUS", EDRComponentRegistrationConstant.COMPONENT_DEACTIVATED);
                DO.updateRow(componentRow);
                SyMUtil.getPersistence().update(DO);
            }
        }
        catch(Exception ex)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Component Deactivation Failed due to No component found", ex);
            throw new EDRMessageException("No component found");
        }
    }

    /**
     * Builds a COUNT of COMPONENT_ID for the customer, aliased COUNT, without running it, so
     * callers can add filters before execution.
     */
    public SelectQuery getEDREnabledComputersCountSQ(Long customerID){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));
        Column selCol = new Column("ManagedEDRComponent", "COMPONENT_ID").count();
        selCol.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(selCol);
        selectQuery.setCriteria(getCustomerIDCri(customerID));
        return selectQuery;
    }

    /**
     * Counts the customer's non-suspended components that the logged-in user may see. The base
     * count query gets the suspension filter, then EDRRBCAUtil rewrites it with role-based scoping
     * for the login ID. The COUNT of each returned row is summed, and null values add nothing.
     */
    public int getEDREnabledComputersCountInSE(Long customerID) throws Exception {
        int recordCount = 0;
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        SelectQuery selectQuery = getEDREnabledComputersCountSQ(customerID);
        setIsSuspendedCriteria(selectQuery);
        selectQuery = EDRRBCAUtil.getInstance().getEDRRBCAUsingCG(selectQuery,loginId);
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
        while (ds.next()){
            Object value = ds.getValue("COUNT");
            if(value != null){
                recordCount += (Integer)value;
            }
        }
        return recordCount;
    }

    /**
     * Builders for the single-column equality criteria on ManagedEDRComponent that the methods
     * above share.
     */
    public Criteria getCustomerIDCri(Long customerID){
        return (new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
    }

    public Criteria getResourceIDCri(Long resourceID){
        return (new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
    }

    public Criteria getComponentIDCri(Long componentID){
        return (new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL));
    }

    public Criteria getIsSuspendTRUECriteria(){
        return (new Criteria(new Column("ManagedEDRComponent", "IS_SUSPENDED"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    public Criteria getIsSuspendFALSECriteria() {
        return(new Criteria(new Column("ManagedEDRComponent", "IS_SUSPENDED"), Boolean.FALSE, QueryConstants.EQUAL));
    }

    public Criteria getComponentStatusCriteria(final int status) {
        return (new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), status, QueryConstants.EQUAL));
    }

    /**
     * Deletes the row of each listed resource that is no longer managed, whatever its status or
     * suspension. Unlike checkAndDeleteOrSuspendComponents, it makes no status check and never
     * suspends.
     */
    public void checkAndRemoveComponents(final ArrayList resourceList, final Long customerID) throws DataAccessException {
        for(Object resourceID : resourceList) {
            if(!EDRSelectiveEnableHandler.getInstance().isResStillManaged((Long)resourceID))
                this.deleteComponent((Long)resourceID, customerID);
        }
    }
    
    /**
     * Deletes every component row of the customer, in any status, suspended or not.
     */
    public void deleteAllEDRComponents(final Long customerID) throws DataAccessException {
        final DeleteQuery registeredComponentsDQ = new DeleteQueryImpl("ManagedEDRComponent");
        registeredComponentsDQ.setCriteria(new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        SyMUtil.getPersistence().delete(registeredComponentsDQ);
    }

    /**
     * This keeps rows whose IS_SUSPENDED is not TRUE. Any existing criteria are ANDed with it, not
     * replaced.
     */
    public void setIsSuspendedCriteria(SelectQuery selectQuery) {
            Criteria isSuspendCriteria = new Criteria(new Column("ManagedEDRComponent", "IS_SUSPENDED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
            Criteria criteria = selectQuery.getCriteria();
            if(criteria != null){
                criteria = criteria.and(isSuspendCriteria);
            }
            else {
                criteria = isSuspendCriteria;
            }
            selectQuery.setCriteria(criteria);
    }
}
