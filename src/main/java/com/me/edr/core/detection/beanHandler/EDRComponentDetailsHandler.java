/*
 * Builds one detail bean for a single EDR component by querying ManagedEDRComponent, left-joined
 * to the managed computer, health tracking, resource and MAC/IP tables, and limited by the login's
 * RBCA scope and the customer. getInstance hands out one lazily created handler.
 * getComponentDetails copies columns from each joined table's row into the bean and adds string
 * forms of the three timestamps. When no row matches, the caller gets an empty bean. When a step
 * throws, the caller gets the bean filled up to that step.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.api.v1.model.component.EDRManagedComponentDetailsBean;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

public class EDRComponentDetailsHandler {

    private static EDRComponentDetailsHandler handler;

    public static EDRComponentDetailsHandler getInstance() {
        if (handler == null) {
            handler = new EDRComponentDetailsHandler();
        }
        return handler;
    }


    public EDRManagedComponentDetailsBean getComponentDetails(long componentID, long customerID , Long loginId) throws DataAccessException {

        EDRManagedComponentDetailsBean componentBean = new EDRManagedComponentDetailsBean();

        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedEDRComponent"));
            sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
            sq.addSelectColumn(new Column("ManagedComputer", "*"));
            sq.addSelectColumn(new Column("EDRComponentHealthTrackingInfo", "*"));
            sq.addSelectColumn(new Column("Resource", "*"));
            sq.addSelectColumn(new Column("ResourceMACIP", "*"));

            sq.addJoin(new Join("ManagedEDRComponent", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("ManagedEDRComponent", "EDRComponentHealthTrackingInfo", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("ManagedEDRComponent", "ResourceMACIP", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // The query returned by EDRRBCAUtil replaces sq, so the criteria set below are applied
            // to the scoped query.
            sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq,loginId);
            Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL);
            // The component match and the customer criteria are ANDed, so a component that belongs
            // to another customer yields an empty DataObject.
            sq.setCriteria(componentIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerID)));

            DataObject DO = SyMUtil.getPersistence().get(sq);
            // An empty result returns the bean with only its defaults, never null.
            if (DO.isEmpty()) {
                return componentBean;
            }
            // Left joins can return several rows per table, for example one per MAC/IP entry, so
            // each table is read from its first row.
            Row componentRow = DO.getFirstRow("ManagedEDRComponent");


            // The ID comes from the argument rather than the row; the equality criterion makes
            // them the same.
            componentBean.setComponent_id(componentID);
            componentBean.setComponent_version((String) componentRow.get("COMPONENT_VERSION"));
            componentBean.setUd_id((String) componentRow.get("UDID"));
            componentBean.setComponent_status((Integer) componentRow.get("COMPONENT_STATUS"));
            componentBean.setActivated_time((Long) componentRow.get("ACTIVATED_TIME"));
            componentBean.setStatus_update_time((Long) componentRow.get("STATUS_UPDATE_TIME"));
            componentBean.setRemarks((String) componentRow.get("REMARKS"));
            componentBean.setCustomer_id((Long) componentRow.get("CUSTOMER_ID"));

            // Unboxing into a primitive long means a null LAST_CONTACT_TIME throws here, and the
            // catch below then leaves every later field unset.
            long lastContactTime = (Long) DO.getRow("EDRComponentHealthTrackingInfo").get("LAST_CONTACT_TIME");
            componentBean.setLast_contact_time(lastContactTime);

            Row managedComputerRow = DO.getRow("ManagedComputer");
            componentBean.setResource_id((Long) managedComputerRow.get("RESOURCE_ID"));
            componentBean.setAgent_version((String) managedComputerRow.get("AGENT_VERSION"));
            componentBean.setComponent_name((String) managedComputerRow.get("FULL_NAME"));
            componentBean.setAgent_status((Integer) managedComputerRow.get("AGENT_STATUS"));
            // The string setters receive the same timestamps passed through Utils.getTime, so each
            // text form matches the numeric field set above.
            componentBean.setActivated_time_str(Utils.getTime((Long) componentRow.get("ACTIVATED_TIME")));
            componentBean.setStatus_update_time_str(Utils.getTime((Long) componentRow.get("STATUS_UPDATE_TIME")));
            componentBean.setLast_contact_time_str(Utils.getTime(lastContactTime));


            Row resourceRow = DO.getFirstRow("Resource");
            componentBean.setDomain_name((String) resourceRow.get("DOMAIN_NETBIOS_NAME"));
            // When the resource has several ResourceMACIP rows, only the first row's IP_ADDRESS is
            // reported.
            Row componentMacIpRow = DO.getFirstRow("ResourceMACIP");
            componentBean.setIp_address((String) componentMacIpRow.get("IP_ADDRESS"));


        } catch (Exception e) {
            // Any exception is logged and swallowed, so the method still returns the fields set
            // before the failure.
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while getting component details(handler)", e);
        }
        return componentBean;
    }
}
