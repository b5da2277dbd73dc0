/*
 * Builds the query for the incident list. It narrows the rows with request filters, joins a
 * per-incident derived table of device counts, alert counts and severity, and sorts on those
 * derived values. setCriteria ANDs each present filter onto whatever criteria the query already
 * has, sets the combined criteria, and adds the join and columns. It then calls
 * sortDerivativeColumn before handing the query to the parent class. The login id and the devices
 * parameter are passed to the derived table builder, so they shape which incidents survive the
 * inner join.
 */
package com.me.edr.webclient.edr.incident;

import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * View Configuration class for EDR NG Canned reports - Incident
 *
 */
public class EDRIncidentViewController extends DMViewRetrieverAction {
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();

        Criteria criteria = selectQuery.getCriteria();
        Long loginId = null;
        try {
            // SAS setups read the login id from the auth API, and others read it from the request.
            // If either throws, the failure is logged and loginId stays null for the derived table
            // call below.
            loginId = CustomerInfoUtil.isSAS() ? ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID() : SYMClientUtil.getLoginId(request);
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "EDRIncidentViewController Login Id fetch issue", exp);
        }

        String incidentStatus = request.getParameter("incident_status");
        if(incidentStatus != null){
            // A missing, empty or "0" status means no status filter. Any other value must parse as
            // an int, and a NumberFormatException from parseInt is not caught here.
            if (!(incidentStatus.equalsIgnoreCase("") || incidentStatus.equalsIgnoreCase("0"))) {
                int incidentStatusValue = Integer.parseInt(incidentStatus);
                Criteria incidentCriteria = new Criteria(new Column("MEEDRIncident", "INCIDENT_STATUS"), incidentStatusValue, QueryConstants.EQUAL);
                if (criteria != null) {
                    criteria = criteria.and(incidentCriteria);
                } else {
                    criteria = incidentCriteria;
                }
            }
        }

        String detectionType = request.getParameter("detection_source");
        if (detectionType != null && (!(detectionType.equalsIgnoreCase("") || detectionType.equalsIgnoreCase("0")))) {
            // Wrapping the value in asterisks makes the LIKE comparator match it anywhere in the comma
            // separated source list. For example, "2" becomes "*2*".
            detectionType = "*".concat(detectionType.concat("*"));
            Criteria detectionCriteria = new Criteria(new Column("MEEDRIncident", "MULTIPLE_DETECTION_SOURCE"), detectionType, QueryConstants.LIKE);
            if (criteria != null) {
                criteria = criteria.and(detectionCriteria);
            } else {
                criteria = detectionCriteria;
            }
        }

        String timefilter = request.getParameter("last_24_hours_filter");
        // Only a case-insensitive "true" enables this filter, and a missing parameter parses as
        // false.
        if (Boolean.parseBoolean(timefilter)) {
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. With a current time of
            // 100,000,000 ms the cutoff is 13,600,000, keeping incidents last seen at or after it.
            long epochTime_24H_before = SyMUtil.getCurrentTimeInMillis() - 24 * 60 * 60 * 1000;

            Criteria timeCriteria = new Criteria(new Column("MEEDRIncident", "LAST_OCCURRENCE_TIME")
                    , epochTime_24H_before, QueryConstants.GREATER_EQUAL);
            if (criteria != null) {
                criteria = criteria.and(timeCriteria);
            } else {
                criteria = timeCriteria;
            }
        }

        String deviceName = request.getParameter("devices");
        DerivedTable derivedDevicesTable = EDRIncidentUtil.getInstance().getIncidentInfectedDevicesCount(loginId, null, deviceName);
        // Because this is an inner join, incidents with no matching row in the derived table are
        // left out of the list.
        selectQuery.addJoin(new Join(new Table("MEEDRIncident"),
                derivedDevicesTable, new String[] {"INCIDENT_ID"}, new String[] {"INCIDENT_ID"}, Join.INNER_JOIN));

        Column infectedDeviceCount = new Column("CustomInfectedDevicesTable", "INFECTED_DEVICES_COUNT", "INFECTED_DEVICES_COUNT");
        Column alertsCount = new Column("CustomInfectedDevicesTable", "MEEDRIncident.STORY_VIEW_COUNT", "MEEDRIncident.STORY_VIEW_COUNT");
        Column severity = new Column("CustomInfectedDevicesTable", "INCIDENT_SEVERITY", "INCIDENT_SEVERITY");

        selectQuery.addSelectColumn(infectedDeviceCount);
        selectQuery.addSelectColumn(alertsCount);
        selectQuery.addSelectColumn(severity);

        // The criteria are set once, after every filter. A request with no filters therefore
        // leaves the original criteria unchanged, possibly null.
        selectQuery.setCriteria(criteria);

        sortDerivativeColumn(selectQuery, viewCtx, infectedDeviceCount, alertsCount, severity);

        super.setCriteria(selectQuery, viewCtx);
    }

    private void sortDerivativeColumn(SelectQuery selectQuery, ViewContext viewCtx, Column infectedDeviceCount, Column alertsCount, Column severity) {
        ArrayList<SortColumn> sortColumns = new ArrayList<>();
        // The sort key and direction come from the table's current view state. The key is compared
        // against the derived column aliases, and only a match adds a sort on that derived column
        // with the view's direction.
        String sortBy = ((TableViewState) viewCtx.getModel().getState()).getSortBy();
        Boolean sortOrder = ((TableViewState) viewCtx.getModel().getState()).getSortOrder();
        if (sortBy != null) {
            if (sortBy.equals("INCIDENT_SEVERITY")) {
                SortColumn orderBySeverity = new SortColumn(severity, sortOrder);
                sortColumns.add(orderBySeverity);
            }
            if (sortBy.equals("MEEDRIncident.STORY_VIEW_COUNT")) {
                SortColumn orderByAlertsCount = new SortColumn(alertsCount, sortOrder);
                sortColumns.add(orderByAlertsCount);
            }
            if (sortBy.equals("INFECTED_DEVICES_COUNT")) {
                SortColumn orderByInfectedDeviceCount = new SortColumn(infectedDeviceCount, sortOrder);
                sortColumns.add(orderByInfectedDeviceCount);
            }
        }
        // INCIDENT_ID is always appended last with order flag true. It is either the only sort or
        // breaks ties after the derived sort.
        SortColumn orderByIncidentId = new SortColumn(Column.getColumn("MEEDRIncident","INCIDENT_ID"),true);
        sortColumns.add(orderByIncidentId);

        selectQuery.addSortColumns(sortColumns);
    }
}
