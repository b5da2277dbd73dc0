/*
 * Adds a command against a suspicious event for the caller's customer and reports the handler's
 * integer status. The JSON body bean, the event ID from the path and the customer ID go to
 * EDRCommandHandler.addCommandUsingSuspId. Any exception is logged at SEVERE on the common logger
 * and returned as EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.EDRCommandBean;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRSuspiciousEventCommandController {

    @POST
    @Path("suspiciousEvent/{eventId}/command")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Hashtable<String, Integer> addSuspiciousEventCommand(EDRCommandBean commandBean,
                                                                @PathParam("eventId") Long eventId,
                                                                @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            int status = EDRCommandHandler.getInstance().addCommandUsingSuspId(commandBean, eventId, customerID);
            // The status is put under a single status key, so the response is a JSON object such
            // as {"status": <value>}. This method passes the value through without interpreting
            // it.
            Hashtable<String, Integer> table = new Hashtable<>();
            table.put("status", status);
            return table;
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while adding EDRSuspiciousEventCommand", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while adding EDRSuspiciousEventCommand", new String[0]);
        }
    }
}
