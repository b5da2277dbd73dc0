/*
 * Accepts an evaluation-tracker bean posted as JSON, hands it to EDREvalTrackerHandler, and
 * returns the bean that the handler gives back.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.common.EDREvalTrackerBean;
import com.me.edr.core.evaltracker.EDREvalTrackerHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("")
public class EDREvalTrackerController
{
    @POST
    @Path("evalTracker")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public EDREvalTrackerBean addEvalTrackerValues(EDREvalTrackerBean evalTracker) throws EDRAPIException
    {
        try{
            return EDREvalTrackerHandler.getInstance().addEvalTrackerValues(evalTracker);
        }
        catch(Exception e)
        {
            // The logged text differs from the API error text, so the logged stack trace
            // identifies the actual failure.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while getting Process Details", e);
            throw new EDRAPIException("EDRCOMMON001","Exception while posting or updating  edrEvalTracker details",new String[]{});
        }
    }
}
