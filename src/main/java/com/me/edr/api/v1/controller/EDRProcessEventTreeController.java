/*
 * Returns the process tree of a suspicious event as a HashMap, after recording an alert_tree_view
 * entry with the eval tracker. Errors from either step are logged to the detection logger and
 * reported as EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.common.EDREvalTrackerBean;
import com.me.edr.core.detection.beanHandler.EDRProcessEventTreeHandler;
import com.me.edr.core.evaltracker.EDREvalTrackerHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.HashMap;
import java.util.logging.Level;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("")
public class EDRProcessEventTreeController {
    public EDRProcessEventTreeController() {
    }

    @GET
    @Path("suspiciousEvent/{eventId}/process")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    public HashMap getProcessEventTree(@PathParam("eventId") Long eventId, @Context ContainerRequestContext crc) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(crc);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(crc);

        try {
            // The tracker entry is added before the tree is built, so it is recorded even when
            // building the tree fails. If the tracker itself throws, no tree is returned and the
            // client gets EDRCOMMON001.
            EDREvalTrackerBean trackerBean = new EDREvalTrackerBean();
            trackerBean.setParam_name("alert_tree_view");
            EDREvalTrackerHandler.getInstance().addEvalTrackerValues(trackerBean);
            // A new EDRProcessEventTreeHandler is constructed for each request rather than
            // obtained through getInstance like the other handlers here.
            return new EDRProcessEventTreeHandler().getProcessEventTree(customerID, eventId, loginId);
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while getting suspiciousEvent Details", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting suspiciousEvent Details", new String[0]);
        }
    }
}
