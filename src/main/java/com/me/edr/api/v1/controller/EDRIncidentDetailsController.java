/*
 * Exposes JAX-RS endpoints that read incident data and change an incident's ticket status, each
 * passing its work to the EDRIncidentUtil singleton. Each handler takes the customer, login or
 * user ID it needs from the request context, or for the alert list from the auth utility. It then
 * calls one util method and returns the result for JSON output. Any unexpected exception is logged
 * to the incident logger and replaced by an EDRAPIException with code EDRCOMMON001, so the client
 * gets only that code and message. The ticket-status update alone adds a licence check before
 * writing and records an event log entry after it.
 */
package com.me.edr.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.AlertPaginationBean;
import com.me.edr.api.v1.model.detection.EDRDeviceAlertListBeanArray;
import com.me.edr.api.v1.model.detection.EDRIncidentSummaryBean;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

import org.json.JSONObject;

@Path("")
public class EDRIncidentDetailsController {
    public EDRIncidentDetailsController() {
    }

    @GET
    @Path("incident/summaryDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    public Map getIncidentSummaryDetails(@Context ContainerRequestContext crc) throws EDRAPIException {
        // The ID lookups sit outside the try, so an exception from them propagates as is rather
        // than being wrapped as EDRCOMMON001.
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(crc);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(crc);

        try {
            return EDRIncidentUtil.getInstance().getAvailableIncidentCount(customerID, loginId);
        } catch (Exception ex) {
            EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception while getting incident details(controller)", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting incident details(controller)", new String[0]);
        }
    }

    @GET
    @Path("incident/{incidentId}/detail")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    public EDRIncidentSummaryBean getIncidentDetails(@Context ContainerRequestContext crc, @PathParam("incidentId") Long incidentId) throws EDRAPIException {
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(crc);

        try {
            return EDRIncidentUtil.getInstance().getIncidentDetails(incidentId, loginId);
        } catch (Exception ex) {
            EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception while getting incident details(controller)", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting incident details(controller)", new String[0]);
        }
    }

    @PUT
    @Path("incident/{incidentId}/ticketStatus")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    public void setIncidentTicket(@Context ContainerRequestContext crc, @PathParam("incidentId") Long incidentId, Map<String, Object> incidentTicketMap) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(crc);
        Long userID = EDRAPIUtil.getInstance().getUserIdFromReq(crc);
        try {
            // ticketStatus must arrive as a string of digits. A JSON number gives a
            // ClassCastException, and a missing key makes parseInt fail with
            // NumberFormatException. Either one ends in the generic catch as EDRCOMMON001.
            int ticketStatus = Integer.parseInt((String) incidentTicketMap.get("ticketStatus"));
            // Only status 3 with action.restore true needs an ARW-eligible customer. Other
            // statuses, status 3 with no action key, or restore false all skip the check.
            if (ticketStatus == 3) {
                if (incidentTicketMap.containsKey("action")) {
                    // The whole body map is wrapped in a JSONObject to read action as a nested
                    // object. If action is not an object or lacks restore, getJSONObject or
                    // getBoolean throws and the request fails with EDRCOMMON001.
                    JSONObject actions = new JSONObject(incidentTicketMap).getJSONObject("action");
                    boolean restoreStatus = actions.getBoolean("restore");
                    if (restoreStatus) {
                        boolean isArwEligibleCustomer = EDRARWLicenseUtil.getInstance().isArwEligibleCustomer();
                        if (!isArwEligibleCustomer) {
                            // The catch below passes this EDRSETTING003 on to the caller.
                            throw new EDRAPIException("EDRSETTING003", "Unauthorized", new String[0]);
                        }
                    }
                }
            }
            // The ticket is written first. An exception in the name lookup, label lookup or event
            // logging below still returns EDRCOMMON001 to the client, even though
            // setIncidentTicket has already run.
            EDRIncidentUtil.getInstance().setIncidentTicket(customerID, userID, incidentId, incidentTicketMap);
            String incidentName = EDRIncidentUtil.getInstance().getIncidentName(incidentId);
            // ticketStatus is parsed a second time here to map the number to its label.
            String incidentTicketStatusString = EDRIncidentUtil.getInstance().getIncidentTicketStatusString(Integer.parseInt((String) incidentTicketMap.get("ticketStatus")));
            // Only the label FalsePositive gets the false-positive remark, and every other label
            // is logged with the true-positive remark. A null label throws here and ends as
            // EDRCOMMON001.
            if (incidentTicketStatusString.equals("FalsePositive")) {
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userID, 1, 482, "dc.edr.incident.false_positive.ticket.change.remarks", incidentName));
            } else {
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userID, 1, 482, "dc.edr.incident.true_positive.ticket.change.remarks", incidentName));
            }

        } catch (EDRAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception while getting incident details(controller)", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting incident details(controller)", new String[0]);
        }
    }

    /**
     * Missing pageIndex or limitCount default to page 0 and 10 entries.
     */
    @GET
    @Path("incident/{incidentId}/alertsList/{componentId}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    public EDRDeviceAlertListBeanArray getAlertsList(@PathParam("incidentId") Long incidentId, @PathParam("componentId") Long componentId,
                                                     @DefaultValue("0") @QueryParam("pageIndex") Integer pageIndex,
                                                     @DefaultValue("10") @QueryParam("limitCount") Integer limitCount) throws EDRAPIException {
        try {
            // Unlike the other handlers, this one takes the login ID from the auth utility instead
            // of the request context.
            Long login = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            return EDRIncidentUtil.getInstance().getComponentAlerts(incidentId, componentId, pageIndex, limitCount, login);
        } catch (Exception exp) {
            EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentController", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRIncidentController", new String[0]);
        }
    }

    @GET
    @Path("incident/{incidentId}/summaryCount")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    public Map getIncidentSummaryCount(@Context ContainerRequestContext crc, @PathParam("incidentId") Long incidentId) throws EDRAPIException {
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(crc);
        try {
            return EDRIncidentUtil.getInstance().getIncidentSummaryCount(incidentId, loginId);
        } catch (Exception exp) {
            EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentController", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRIncidentController", new String[0]);
        }
    }

    @GET
    @Path("incident/{incidentId}/alertDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    public List getAlertDetails(@Context ContainerRequestContext crc, @PathParam("incidentId") Long incidentId,
                                @DefaultValue("0") @QueryParam("rangeIndex") Integer rangeIndex,
                                @DefaultValue("10") @QueryParam("limit") Integer limit,
                                @QueryParam("componentId") Long componentId) throws EDRAPIException {
        List alertDetails = new ArrayList();
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(crc);
        try {
            // The GET builds the pagination bean from query parameters: rangeIndex defaults to 0,
            // limit to 10, and componentId is null when absent. The POST below feeds the same util
            // method.
            AlertPaginationBean alertPaginationBean = new AlertPaginationBean(rangeIndex, limit, componentId);
            alertDetails = EDRIncidentUtil.getInstance().getAlertDetailsIncident(incidentId, alertPaginationBean, loginId);
            return alertDetails;
        } catch (Exception exp) {
            EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentController", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRIncidentController", new String[0]);
        }
    }

    @POST
    @Path("incident/{incidentId}/alertDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    public List getLimitedAlertDetails(@Context ContainerRequestContext crc, @PathParam("incidentId") Long incidentId, AlertPaginationBean alertPaginationBean) throws EDRAPIException {
        List alertDetails = new ArrayList();
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(crc);
        try {
            // The pagination bean comes straight from the request body rather than from query
            // parameters, and is handed on unchanged.
            alertDetails = EDRIncidentUtil.getInstance().getAlertDetailsIncident(incidentId, alertPaginationBean, loginId);
            return alertDetails;
        } catch (Exception exp) {
            EDRLogger.INCIDENT_LOGGER.log(Level.SEVERE, "Exception occurred in EDRIncidentController", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRIncidentController", new String[0]);
        }
    }
}
