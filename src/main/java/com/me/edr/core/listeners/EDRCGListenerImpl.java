/*
 * Keeps EDR group membership and component state in step with custom group changes. Deletion
 * removes the group from EDR managed resources and has every former member's components checked
 * for deletion or suspension. Modification acts only when the group has an EDRManagedResources
 * row: added and removed member ids are narrowed to eligible Windows computers, added ones get
 * EDRCGMembers rows and components, removed ones are dropped and get the same component check, and
 * selective-enable metadata is then regenerated. fillCGJSON turns the event into JSON for both
 * paths, and each method but getInstance catches and logs its exceptions instead of throwing them.
 */
package com.me.edr.core.listeners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.addon.EDRSEMetaDataGenerator;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.addon.utils.EDRSelectiveEnableUtil;
import com.me.edr.core.util.EDRConstant;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRCGListenerImpl {
    /**
     * Lazily created shared instance; the class has no instance fields, so all callers share one
     * object holding no state.
     */
    public static EDRCGListenerImpl handler;

    /**
     * Creates the instance on first use and returns that same one afterwards.
     */
    public static EDRCGListenerImpl getInstance() {
        if (handler == null) {
            handler = new EDRCGListenerImpl();
        }
        return handler;
    }
    /**
     * All steps sit in one try block, so a failure stops the remaining steps and is only logged;
     * the group may already be gone from managed resources when the component check fails.
     */
    public void deleteEDRCustomGroup(CustomGroupEvent customGroupEvent, long customerID) {
        try {
            JSONObject cgData = fillCGJSON(customGroupEvent);

            // customGroupID is the key fillCGJSON sets from the event field, overriding any
            // property of the same name.
            long customGroupID = cgData.getLong("customGroupID");

            // The member list arrives as a property value and is reparsed from its string form,
            // which works for JSON text such as "[101,102]" or for a list that prints the same
            // way.
            JSONArray removedResArray = new JSONArray(String.valueOf(cgData.opt("GroupMemberLongList")));

            List<Long> cgIDs = new ArrayList<Long>();
            // The removal call takes a list, so the single group id is wrapped in a one-element
            // list.
            cgIDs.add(customGroupID);
            EDRComponentManageHandler.getInstance().removeEDRManagedResource(cgIDs, customerID);
            ArrayList<Long> removableResourceList = new ArrayList<Long>();
            // getLong accepts numbers or numeric strings, so [101,"102"] yields [101, 102];
            // members are not filtered to Windows here, unlike in updateEDRCustomGroup.
            for(int i=0;i<removedResArray.length();i++) {
                removableResourceList.add(removedResArray.getLong(i));
            }
            EDRComponentManageHandler.getInstance().checkAndDeleteOrSuspendComponents(removableResourceList, customerID);
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "Custom group has been removed from Next-Gen Antivirus");
        } catch(Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while delete customGroups", ex);
        }
    }

    /**
     * Copies the event's Properties into a JSONObject and adds the group id and the event's
     * customer id under customGroupID and customer_Id, so callers read member lists and ids from
     * one object. Exceptions are logged and whatever was built, possibly null, is returned.
     */
    private JSONObject fillCGJSON(CustomGroupEvent customGroupEvent) {
        JSONObject cgData = null;
        try {
            Properties cgProps = customGroupEvent.cgProperties;
            if(cgProps != null) {
                cgData = new JSONObject(cgProps);
            }
            cgData.put("customGroupID", customGroupEvent.customGroupID);
            cgData.put("customer_Id", customGroupEvent.customerID);
        } catch(Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while fillCGJSON", ex);
        }
        return cgData;
    }

    /**
     * Component changes use the customerID argument, while the metadata regeneration at the end
     * uses the event's own customerID field.
     */
    public void updateEDRCustomGroup(CustomGroupEvent customGroupEvent, long customerID) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("EDRManagedResources"));
            sq.addSelectColumn(new Column("EDRManagedResources", "*"));

            // Only groups already listed in EDRManagedResources
            // are processed.
            sq.setCriteria(new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), customGroupEvent.customGroupID, QueryConstants.EQUAL));

            // A non-empty result means the group itself is registered as an EDR managed resource.
            DataObject dO = SyMUtil.getPersistence().get(sq);

            if(!dO.isEmpty()) {
                EDRLogger.COMMON_LOGGER.log(Level.INFO, "applicable-CG");
                JSONObject cgData = fillCGJSON(customGroupEvent);
                // Repeats the same lookup to read EDR_RES_ID, the key the EDRCGMembers rows are
                // stored under; it is null when no row is found or the query fails.
                Long edrResID = getEDRResourceID(customGroupEvent.customGroupID);
                // optBoolean yields false when a flag is absent, so a branch below runs only if
                // its flag is true and its filtered list is non-empty; for example
                // newResourceAdded true with no newlyAddedResourcesLongList adds nothing.
                boolean isNewResourceAdded = cgData.optBoolean("newResourceAdded");
                boolean isResourceRemoved = cgData.optBoolean("resourcesRemoved");
                // Start empty so that an absent or empty id list skips its branch below.
                List newlyAddedResources = new ArrayList();
                List removedResources = new ArrayList();
                Object addedResObj = cgData.opt("newlyAddedResourcesLongList");
                if(addedResObj != null) {
                    JSONArray newlyAddedResArray = new JSONArray(String.valueOf(addedResObj));
                    if(!newlyAddedResArray.isEmpty()) {
                        // Only ids that pass the Windows filter survive; the result holds the Long
                        // RESOURCE_ID values read back from Computer rows, which addNewCGMember
                        // casts to Long.
                        newlyAddedResources = filterWindowsMachines(newlyAddedResArray.toList());
                    }
                }
                Object removedResObj = cgData.opt("removedResourcesLongList");
                if(removedResObj != null) {
                    JSONArray removedResArray = new JSONArray(String.valueOf(removedResObj));
                    if(!removedResArray.isEmpty()) {
                        // Removed ids go through the same filter, so a removed member is handled
                        // only if it still matches the Windows and eligibility criteria.
                        removedResources = filterWindowsMachines(removedResArray.toList());
                    }
                }

                // Additions are applied before removals; each helper has its own try, so a failure
                // in one does not stop the other.
                if(isNewResourceAdded && !newlyAddedResources.isEmpty()) {
                    addNewCGMember(edrResID, newlyAddedResources, customerID);
                    EDRLogger.COMMON_LOGGER.log(Level.INFO, "New resources added in EDRCustomGroups");
                }

                if(isResourceRemoved && !removedResources.isEmpty()) {
                    removeCGMember(edrResID, removedResources, customerID);
                    EDRLogger.COMMON_LOGGER.log(Level.INFO, "Resources deleted from EDRCustomGroups");
                }
                // Runs for every registered group that reaches this branch, even when neither list
                // produced a change.
                EDRSEMetaDataGenerator.getInstance().generateSEResourcesMeta(customGroupEvent.customerID, 2);
            } else {
                EDRLogger.COMMON_LOGGER.log(Level.INFO, "Not applicable-CG");
            }

        } catch(Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while updateEDRCustomGroup", ex);
        }
    }

    /**
     * Passes the removed ids with the group's EDR resource id to EDRSelectiveEnableHandler, then
     * to the same component check used on delete. The cast holds because filterWindowsMachines
     * builds an ArrayList.
     */
    private void removeCGMember(Long edrResID, List removedResources, long customerID) {
        try {
            EDRSelectiveEnableHandler.getInstance().deleteCGMemberFromSpecificCG(edrResID, removedResources);
            EDRComponentManageHandler.getInstance().checkAndDeleteOrSuspendComponents((ArrayList) removedResources, customerID);
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "dc.edr.anti-ransomware.selectiveEnableCGMemberRemoved.remarks");
        } catch(Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while removeCGMember(Listener)", ex);
        }
    }

    /**
     * Loads the managed-computers DataObject once, adds one EDRCGMembers row per member and passes
     * that shared DataObject to addComponent for each member; e.g. edrResID 5 and members [11, 12]
     * give rows (5,11) and (5,12). Both writes run after the loop, so a failure inside it stores
     * nothing, while a failed update leaves the member rows already added.
     */
    private void addNewCGMember(Long edrResID, List newlyAddedResources, long customerID) {
        try {
            DataObject edrManagedComputersDO = EDRComponentManageHandler.getInstance().getEdrManagedComputersDO(customerID);
            DataObject dO = new WritableDataObject();
            for(int i=0;i<newlyAddedResources.size();i++) {
                Row cgMemberRow = new Row("EDRCGMembers");
                cgMemberRow.set("EDR_RES_ID", edrResID);
                cgMemberRow.set("MEMBER_RESOURCE_ID", newlyAddedResources.get(i));
                dO.addRow(cgMemberRow);
                EDRComponentManageHandler.getInstance().addComponent(edrManagedComputersDO, (Long) newlyAddedResources.get(i), customerID);
            }
            SyMUtil.getPersistence().add(dO);
            SyMUtil.getPersistence().update(edrManagedComputersDO);
        } catch(Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while addNew Members in EDRCGMembers Table", ex);
        }
    }

    /**
     * Returns EDR_RES_ID from the first matching EDRManagedResources row, or null when there is
     * none or the query fails.
     */
    private Long getEDRResourceID(long resourceID) {
        Long edrResId = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("EDRManagedResources"));
            sq.addSelectColumn(new Column("EDRManagedResources", "*"));
            sq.setCriteria(new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            DataObject dO = SyMUtil.getPersistence().get(sq);
            if (!dO.isEmpty()) {
                edrResId = (Long) dO.getRow("EDRManagedResources").get("EDR_RES_ID");
            }
        } catch(Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while getEDRResourceID", ex);
        }
        return edrResId;
    }

    /**
     * Both added and removed id lists pass through here, and callers pass only non-empty lists.
     * Ids come back in database order rather than input order, ineligible ids drop out, and on
     * error the ids collected so far are returned.
     */
    private List filterWindowsMachines(List newlyAddedResources) {
        List windowsResList = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedComputer"));
            sq.addSelectColumn(new Column("ManagedComputer", "*"));
            sq.addSelectColumn(new Column("Computer", "*"));
            // The inner join pairs each managed computer with its Computer row on RESOURCE_ID.
            sq.addJoin(new Join("ManagedComputer", "Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
            // IN matches any id in the given array; OS_PLATFORM 1 restricts the match to
            // Windows.
            Criteria resIDCri = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), newlyAddedResources.toArray(), QueryConstants.IN);
            Criteria windowsMachinesCri = new Criteria(new Column("Computer", "OS_PLATFORM"), EDRConstant.WINDOWS_OS_PLATFORM, QueryConstants.EQUAL);
            Criteria criteria = resIDCri.and(windowsMachinesCri);
            // Two EDRSelectiveEnableUtil helpers add further conditions, so a computer is returned
            // only if it meets the id, platform and all added criteria.
            criteria = EDRSelectiveEnableUtil.getInstance().getDCManagedComputersCri(criteria, Boolean.TRUE);
            criteria = criteria.and(EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria());
            sq.setCriteria(criteria);
            DataObject dO = SyMUtil.getPersistence().get(sq);
            if (!dO.isEmpty()) {
                // Ids are read from Computer rows; the inner join makes them equal to the matching
                // ManagedComputer ids.
                Iterator computersIt = dO.getRows("Computer");
                while (computersIt.hasNext()) {
                    Row computerRow = (Row) computersIt.next();
                    Long windowsResID = (Long) computerRow.get("RESOURCE_ID");
                    windowsResList.add(windowsResID);
                }
            }
        } catch(Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while filter Windows resources", ex);
        }
        return windowsResList;
    }
}
