/*
 * Returns the EDR user details list from EDRUserDetailsBeanHandler as a JSON array, turning any
 * failure into EDRCOMMON001 after logging it at SEVERE on the common logger.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.util.EDRAPIException;
import com.me.edr.core.detection.beanHandler.EDRUserDetailsBeanHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRUserDetailsBeanController {
    
    @GET
    @Path("user")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Object[] getEDRUserDetails() throws EDRAPIException {
        try {
                List userDetailsBeanArray =  EDRUserDetailsBeanHandler.getInstance().getEDRUserDetails();
                // toArray turns the raw list into an Object[] to match the declared return type. A
                // null list would throw here and surface as EDRCOMMON001.
                return userDetailsBeanArray.toArray();
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while getting EDR-USER Details", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting EDR-USER Details", new String[0]);
        }
    }
}
