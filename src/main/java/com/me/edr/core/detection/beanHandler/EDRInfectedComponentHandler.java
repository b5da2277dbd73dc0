/*
 * Answers questions about components that have suspicious-event tickets. The infected count and
 * the device list both start from EDRSuspiciousEvent inner-joined to ManagedEDRComponent and apply
 * the login's RBCA scope. Both also require ticket status 1, the customer criteria and a
 * not-suspended component. The count returns distinct components, and the list returns distinct
 * resource names sorted ascending. findComponentInfectedOrNot checks a single component for
 * tickets in status 1 or 2.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class EDRInfectedComponentHandler {

    private static EDRInfectedComponentHandler handler;

    public static EDRInfectedComponentHandler getInstance() {
        if (handler == null) {
            handler = new EDRInfectedComponentHandler();
        }
        return handler;
    }

    /**
     * Returns a map with the single key un_healthy_components, holding the distinct component
     * count, or null when the query failed.
     */
    public Map getInfectedComponentCount(Long customerID, Long loginId) {
        Map map = new HashMap();
        SelectQuery query = getInfectedComponentSelectQuery(customerID, loginId);
        Integer threats = 0;
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
            // The aggregate query has no grouping, so it yields one row; the loop keeps the last
            // value read, and the count stays 0 if no row comes back.
            while (ds.next()) {
                threats = (Integer) ds.getValue("COMPONENTS_COUNT");
            }
            map.put("un_healthy_components", threats);
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception while getting data", e);
            // Storing null instead of 0 separates a failed query from a result of zero infected
            // components.
            threats = null;
            map.put("un_healthy_components", threats);
        }
        return map;
    }

    public Boolean findComponentInfectedOrNot(long componentID) throws DataAccessException {

        SelectQuery query = new SelectQueryImpl(new Table("ManagedEDRComponent"));
        query.addSelectColumn(new Column("ManagedEDRComponent", "*"));
        query.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
        // Although the join is left, the TICKET_STATUS criteria need an event row. A component
        // with no events, or only events in other statuses, therefore gives an empty result and
        // false.
        query.addJoin(new Join("ManagedEDRComponent", "EDRSuspiciousEvent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
        Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL);
        Criteria openTicketsCriteria = new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"), 1, QueryConstants.EQUAL);
        Criteria inProgressTicketsCriteria = new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"), 2, QueryConstants.EQUAL);
        // Matches the component AND (status 1 OR status 2).
        query.setCriteria(componentIdCriteria.and(openTicketsCriteria.or(inProgressTicketsCriteria)));
        DataObject DO = SyMUtil.getPersistence().get(query);
        if (!DO.isEmpty()) {
            return true;
        }
        return false;
    }


    private SelectQuery getInfectedComponentSelectQuery(Long customerID, Long loginId) {
        SelectQuery query = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
        query.addSelectColumn(Column.getColumn("ManagedEDRComponent", "COMPONENT_ID").distinct().count());
        // Counting distinct IDs counts each component once: three open events on one component and
        // one on another give 2. Only this aliased count is read by getInfectedComponentCount.
        Column componentIdCol = Column.getColumn("EDRSuspiciousEvent", "COMPONENT_ID").distinct().count();
        componentIdCol.setColumnAlias("COMPONENTS_COUNT");
        query.addSelectColumn(componentIdCol);
        query.addJoin(getSuspiciousEventJoin());
        query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);
        // Components marked as suspended are left out.
        Criteria componentSuspendCri = new Criteria(new Column("ManagedEDRComponent", "IS_SUSPENDED"), true, QueryConstants.NOT_EQUAL);
        Criteria criteria = getInfectedComponentCriteria().and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerID)).and(componentSuspendCri);
        // The conditions are added through addAndCriteriaToSQ, and the query it returns is used
        // from here on.
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, criteria);
        return query;
    }


    public Criteria getInfectedComponentCriteria() {
        return new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"), 1, QueryConstants.EQUAL);
    }

    public Join getSuspiciousEventJoin() {
        // The inner join keeps only events whose component exists in ManagedEDRComponent.
        return new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.INNER_JOIN);
    }

    /**
     * Unlike the count method, this method lets query exceptions propagate to the caller.
     */
    public ArrayList<String> getInfectedComponentList(Long customerID, Long loginId) throws Exception {
        ArrayList<String> deviceList = new ArrayList<>();
        SelectQuery selectQuery = getDevicesWithIncidentQuery(customerID, loginId);
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
        while (ds.next()) {
            deviceList.add((String) ds.getValue("infectedDeviceName"));
        }
        return deviceList;
    }

    private SelectQuery getDevicesWithIncidentQuery(Long customerID, Long loginId) {

        SelectQuery query = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
        // Selecting distinct names means a device with several open events appears only once.
        Column deviceName = Column.getColumn("Resource", "NAME").distinct();
        deviceName.setColumnAlias("infectedDeviceName");
        query.addSelectColumn(deviceName);
        query.addJoin(getSuspiciousEventJoin());
        // The left join to Resource through the component's RESOURCE_ID supplies the device name;
        // a component without a Resource row contributes a null name.
        query.addJoin(new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);

        Criteria componentSuspendCri = new Criteria(new Column("ManagedEDRComponent", "IS_SUSPENDED"), true, QueryConstants.NOT_EQUAL);
        // Only open tickets count, as in the infected count.
        Criteria criteria = getInfectedComponentCriteria().and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerID)).and(componentSuspendCri);
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, criteria);

        // Sorts ascending on the aliased distinct name.
        query.addSortColumn(new SortColumn(deviceName, true));
        return query;
    }
}
