/*
 * Reads and updates suspicious-event settings for the caller's customer, including the clean-up
 * retention span. Reads and general updates go straight to the EDRSuspEventSettingHandler
 * singleton. The clean-up update validates the span first, saves it, then records an event-log
 * entry with the acting user's ID. Errors are logged at SEVERE on the detection logger and
 * reported as EDRAPIException, keeping a specific code where one was already raised.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.detection.EDRSuspEventSettingBean;
import com.me.edr.core.detection.beanHandler.EDRSuspEventSettingHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRSuspEventSettingController {

    @GET
    @Path("suspiciousEvent/settings")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRSuspEventSettingBean getDefaultSuspEventSetting(@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try
        {
            return EDRSuspEventSettingHandler.getInstance().getEDRSuspEventSetting(customerID,loginId);
        }
        catch(Exception exp)
        {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while getting suspicious event setting(controller)", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting suspicious event setting(controller)", new String[0]);
        }
    }
    @PUT
    @Path("suspiciousEvent/settings")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void updateSuspEventSetting(Map notificationSettingsMap, @Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try
        {
            EDRSuspEventSettingHandler.getInstance().updateSettings(notificationSettingsMap,customerID);
        }
        catch(EDRAPIException edrAPIEx)
        {
            // An EDRAPIException from the handler is rethrown unchanged, so its own error code
            // reaches the client instead of the generic EDRCOMMON001 from the next catch.
            throw edrAPIEx;
        }
        catch(Exception exp)
        {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while updating suspicious event setting(controller)", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while updating suspicious event setting(controller)", new String[0]);
        }
    }

    @PUT
    @Path("suspiciousEvent/settings/cleanUp")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public void updateCleanUPInterval(@Context ContainerRequestContext requestContext,
                                      Map cleanUpSettingsMap) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        // The user ID is used only for the event-log entry written after a successful save.
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        try
        {
            // The span must arrive as a JSON integer under cleanup_days_span. A missing key fails
            // on unboxing and a non-Integer value fails the cast; both end in the generic catch as
            // EDRCOMMON001.
            int cleanUpSpan = (Integer)cleanUpSettingsMap.get("cleanup_days_span");
            // The range is inclusive from 30 to 300: a span of 30 or 300 passes, while 29 or 301
            // throws EDRSETTING001, which the next catch re-wraps rather than replacing with
            // EDRCOMMON001.
            if(cleanUpSpan < 30 || cleanUpSpan > 300){
                throw new EDRAPIException("EDRSETTING001",
                        "Clean Up Days Span Out of Range", new String[0]);
            }
            EDRSuspEventSettingHandler.getInstance().updateSuspEventCleanUpSetting(cleanUpSpan,customerID);
            // The log entry is written after the save, so a failure while writing it still reports
            // an error even though the new span is already stored. remarksArgs carries the span as
            // text, e.g. "90".
            String remarksArgs = cleanUpSettingsMap.get("cleanup_days_span").toString();
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId,
                    5,474,
                    "dc.edr.clean_up.change.success.remarks",remarksArgs));
        }
        catch(EDRAPIException edrAPIEx)
        {
            // Both the range check's EDRSETTING001 and any EDRAPIException raised by a handler
            // pass through here, wrapped in a new EDRAPIException built from the caught one.
            throw new EDRAPIException(edrAPIEx);
        }
        catch(Exception exp)
        {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while getting suspicious event setting(controller)", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting suspicious event setting(controller)", new String[0]);
        }
    }
}
