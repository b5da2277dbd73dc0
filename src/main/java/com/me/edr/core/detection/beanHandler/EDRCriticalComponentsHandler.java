/*
 * Finds the components with the most suspicious events for a customer.
 * getTopFiveAffectedComponentsSQ builds a query over EDRSuspiciousEvent that groups by
 * COMPONENT_ID, counts the rows in each group, sorts by that count descending and keeps the first
 * five rows. getTopFiveAffectedComponentsList runs that query and wraps each row in a bean holding
 * the component ID and its detection count.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.edr.api.v1.model.component.EDRRiskyComponentsBean;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class EDRCriticalComponentsHandler {
    private static EDRCriticalComponentsHandler handler;

    public static EDRCriticalComponentsHandler getInstance() {
        if (handler == null) {
            handler = new EDRCriticalComponentsHandler();
        }
        return handler;
    }

    public List getTopFiveAffectedComponentsList(Long customerID) {

        SelectQuery selectQuery = getTopFiveAffectedComponentsSQ(customerID);
        List componentsList = new ArrayList();
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {
                // Position 1 is the first selected column, the grouped COMPONENT_ID; the count is
                // read by its alias instead.
                Long componentID = (Long) ds.getValue(1);
                Integer count = (Integer) ds.getValue("COMPONENTS_COUNTS");
                EDRRiskyComponentsBean bean = new EDRRiskyComponentsBean();
                bean.setComponentID(componentID);
                bean.setDetectionsCount(count);
                componentsList.add(bean);
            }
        } catch (Exception e) {
            // On failure the beans built so far are returned, possibly none, and the exception is
            // only logged.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting getAffectedComponentList", e);
        }
        return componentsList;
    }

    public SelectQuery getTopFiveAffectedComponentsSQ(Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EDRSuspiciousEvent"));

        Column componentIDColumn = new Column("EDRSuspiciousEvent", "COMPONENT_ID");
        Column componentIDsCount = componentIDColumn.count();
        // The alias is the name the list builder uses to read the count.
        componentIDsCount.setColumnAlias("COMPONENTS_COUNTS");

        query.addSelectColumn(componentIDColumn);
        query.addSelectColumn(componentIDsCount);
        query.setCriteria(EDRSummaryHandler.getInstance().getEventCustomerCriteria(customerID));
        // false sorts descending, so the busiest components come first, for example counts 12, 7,
        // 7, 3, 2.
        SortColumn sortColumn = new SortColumn(componentIDsCount, false);
        query.addSortColumn(sortColumn);
        List grpByList = new ArrayList();
        grpByList.add(componentIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        // Because the order is descending, a range of five starting at 0 keeps the top five; fewer
        // groups give fewer rows.
        query.setRange(new Range(0, 5));
        return query;
    }
}
