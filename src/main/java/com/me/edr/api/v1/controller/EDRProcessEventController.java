/*
 * Serves the details of one process within a suspicious event. The handler reads customer and
 * login IDs from the request context and passes them, with the two path IDs and the fileEvent
 * flag, to EDRProcessEventBeanHandler. Errors are logged to the detection logger and reported as
 * EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.detection.EDRProcessEventBean;
import com.me.edr.core.detection.beanHandler.EDRProcessEventBeanHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.logging.Level;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("")
public class EDRProcessEventController {
    public EDRProcessEventController() {
    }

    @GET
    @Path("suspiciousEvent/{eventId}/process/{processId}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    public EDRProcessEventBean getProcessEvent(@Context ContainerRequestContext crc, @PathParam("eventId") Long eventId, @PathParam("processId") Long processId, @DefaultValue("0") @QueryParam("fileEvent") boolean fileEvent) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(crc);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(crc);

        try {
            // All five values go to the handler in one call, and its bean is returned as the JSON
            // response.
            return EDRProcessEventBeanHandler.getInstance().getEDRProcessEventDetails(customerID, eventId, processId, fileEvent, loginId);
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while getting Process Details", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting Process Details", new String[0]);
        }
    }
}
