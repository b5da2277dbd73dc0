package com.me.edr.webclient.edr.incident;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.webclient.EDRGeneralController;

import javax.servlet.http.HttpServletRequest;

/**
 * Custom View Configuration class for EDR NG Canned reports - Incident reports component tables
 *
 */
public class EDRIncidentDevicesViewController extends EDRGeneralController {

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest(); //No I18N

        // Retaining the existing where condition on the table
        Criteria criteria = selectQuery.getCriteria();

        // Get parameter from URL to filter
        String incidentId = request.getParameter("incident_id"); //No I18N

        // Long.parseLong throws NumberFormatException when incident_id is missing or not a number,
        // so this view always needs the parameter in the URL.
        DerivedTable derivedTable = EDRIncidentUtil.getInstance().getInfectedDevicesCount(Long.parseLong(incidentId));

        // The inner join on COMPONENT_ID brings in the per-component columns of the
        // derived table that the select columns below read from "CustomComponentTable".
        selectQuery.addJoin(new Join(Table.getTable("ManagedEDRComponent"), derivedTable, new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.INNER_JOIN)); //No I18N

        selectQuery.addSelectColumn(new Column("CustomComponentTable", "ALERT_COUNT", "ALERT_COUNT")); //No I18N
        selectQuery.addSelectColumn(new Column("CustomComponentTable", "ALERT_RAISED_TIME", "ALERT_RAISED_TIME")); //No I18N
        selectQuery.addSelectColumn(new Column("CustomComponentTable", "PROCESS_STARTED_TIME", "PROCESS_STARTED_TIME")); //No I18N
        selectQuery.addSelectColumn(new Column("CustomComponentTable", "RECOVERY_STATUS", "RECOVERY_STATUS")); //No I18N
        selectQuery.addSelectColumn(new Column("CustomComponentTable", "NEAREST_RECOVERY", "NEAREST_RECOVERY")); //No I18N
        // The criteria read at the start is set back unchanged, so any where condition already on
        // the query is kept.
        selectQuery.setCriteria(criteria);
        // Rows come out ordered by component id, with false passed as the ascending flag.
        selectQuery.addSortColumn(new SortColumn("ManagedEDRComponent", "COMPONENT_ID", false));
        // The query is rebuilt for the requesting user's role scope before the parent adds its own
        // criteria.
        selectQuery = getRBCAQuery(selectQuery, request);
        super.setCriteria(selectQuery, viewCtx);
    }
}
