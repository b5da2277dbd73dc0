/*
 * Serves read-only malware-protection dashboard widgets: recent detections, recent activities, and
 * the top infected devices and users. Each GET endpoint takes a limit query parameter with its own
 * default. Where the query needs them, it reads the customer and login IDs from the request, then
 * delegates to the MPDashboardUtil singleton and returns its list of Hashtable rows under a
 * widget-specific versioned media type. Exceptions raised inside the try blocks are logged at
 * SEVERE and rethrown as EDRAPIException with code EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.core.MPDashboard.MPDashboardUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("malwareProtection/dashboard")
public class MPDashboardController {

    /**
     * limit defaults to 5 when the query parameter is absent and is passed on as given, so zero or
     * negative values reach MPDashboardUtil unchanged.
     */
    @GET
    @Path("recentDetections")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/recentlyDetectedIncidents.v1+json")
    public List<Hashtable> getRecentlyDetectedIncidents(@Context ContainerRequestContext requestContext, @QueryParam("limit") @DefaultValue("5") int limit) throws EDRAPIException {
        // These lookups sit outside the try, so a failure here propagates as thrown instead of
        // being wrapped as EDRCOMMON001. The other endpoints resolve their IDs inside the try.
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            return MPDashboardUtil.getInstance().getRecentlyDetectedIncidentsList(customerID, loginId, limit);
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in recentDetections of MPDashboardController", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in recentDetections of MPDashboardController");
        }
    }

    /**
     * Defaults to 10 rows, and it passes only the limit to the util without reading the customer
     * or login ID from the request.
     */
    @GET
    @Path("recentActivities")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/recentActivities.v1+json")
    public List<Hashtable> getRecentActivities(@Context ContainerRequestContext requestContext, @QueryParam("limit") @DefaultValue("10") int limit) throws EDRAPIException {
        try {
            return MPDashboardUtil.getInstance().getRecentActivitiesList(limit);
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in recentActivities of MPDashboardController", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in recentActivities of MPDashboardController");
        }
    }

    /**
     * The customer ID and login ID from the request are passed with limit, the same as for recent
     * detections. A request with no limit asks for 5 rows.
     */
    @GET
    @Path("topInfectedDevicesDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/topInfectedDevicesWithRiskExposure.v1+json")
    public List<Hashtable> getTopInfectedDevicesDetails(@Context ContainerRequestContext requestContext, @QueryParam("limit") @DefaultValue("5") int limit) throws EDRAPIException {
        try {
            Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
            Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
            return MPDashboardUtil.getInstance().getTopInfectedDevicesDetailsList(customerID, loginId, limit);
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in topInfectedDevicesDetails of MPDashboardController", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in topInfectedDevicesDetails of MPDashboardController");
        }
    }

    /**
     * Same shape as the device widget but for users. Here the ID lookups sit inside the try, so
     * their failures are also wrapped as EDRCOMMON001.
     */
    @GET
    @Path("topInfectedUsersDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/topInfectedUsersWithRiskExposure.v1+json")
    public List<Hashtable> getTopInfectedUsersDetails(@Context ContainerRequestContext requestContext, @QueryParam("limit") @DefaultValue("5") int limit) throws EDRAPIException {
        try {
            Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
            Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
            return MPDashboardUtil.getInstance().getTopInfectedUsersDetailsList(customerID, loginId, limit);
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in topInfectedDevicesDetails of MPDashboardController", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in topInfectedDevicesDetails of MPDashboardController");
        }
    }
}
