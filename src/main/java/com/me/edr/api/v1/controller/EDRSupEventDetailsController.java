/*
 * Serves read-only detection views: details of one process within a suspicious event, device
 * details for a suspicious event, and the list of devices with alerts. Each endpoint takes the
 * customer ID and login ID from the request context and passes both, with any path IDs, to a
 * handler singleton. It returns that handler's result unchanged for JSON serialization. Failures
 * inside the handler are logged at INFO on the detection logger and surfaced as EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.DeviceDetailsBean;
import com.me.edr.api.v1.model.FinalBean;
import com.me.edr.core.detection.beanHandler.EDRInfectedComponentHandler;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRSupEventDetailsController {

    @GET
    @Path("suspiciousEvent/{supEventId}/processInfo/{processEventId}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public FinalBean getComponentDetails(@PathParam("supEventId") Long supEventId,
                                         @PathParam("processEventId") Long processEventId,
                                         @Context ContainerRequestContext requestContext) throws EDRAPIException {
        // Both IDs are resolved outside the try, so an error while reading them bypasses the
        // EDRCOMMON001 conversion below.
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            // The handler receives the customer ID, then supEventId and processEventId from the
            // path, then the login ID. Its FinalBean is returned as-is.
            return EDRSupEventDetailsHandler.getInstance().getSupEventDetails(customerID, supEventId, processEventId, loginId);
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.INFO, "Exception while getting supEvent Details", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting supEvent Details", new String[0]);
        }
    }

    @GET
    @Path("deviceDetails/{supEventId}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public DeviceDetailsBean getDeviceDetails(@PathParam("supEventId") Long supEventId,
                                              @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            return EDRSupEventDetailsHandler.getInstance().deviceDetails(customerID, supEventId, loginId);
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.INFO, "Exception while getting Device Details", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting Device Details", new String[0]);
        }
    }

    /**
     * Shares the Java name getDeviceDetails with the endpoint above. The two are separate
     * overloads, told apart by their parameter lists, and they are routed by their different
     * paths.
     */
    @GET
    @Path("devicesWithAlerts")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Map getDeviceDetails(@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try
        {
            List devicesList = EDRInfectedComponentHandler.getInstance().getInfectedComponentList(customerID , loginId );
            // Wraps the list in a map so the JSON body is an object with a single devicesList key,
            // e.g. {"devicesList": [...]}. The double-brace form creates an anonymous HashMap
            // subclass that captures devicesList, which compiles only because that local is never
            // reassigned.
            return new HashMap<String, java.util.List>() {{put("devicesList",devicesList);}};
        }
        catch(Exception e)
        {
            EDRLogger.DETECTION_LOGGER.log(Level.INFO, "Exception while getting infected device list", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting infected device list", new String[0]);
        }
    }

}
