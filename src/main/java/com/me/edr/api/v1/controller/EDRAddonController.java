/*
 * JAX-RS endpoints for the EDR addon. Each one reads the customer ID, and sometimes the user ID,
 * from the request context, delegates to a singleton handler or service, and returns that result
 * as JSON. Any exception from the delegate is logged to the common logger and replaced by an
 * EDRAPIException with code EDRCOMMON001, so callers see no underlying cause. Only enableEDRAddon
 * lets an EDRAPIException from its service pass through unchanged.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.EDRAddonBean;
import com.me.edr.api.v1.model.EDRResFilterBean;
import com.me.edr.core.addon.handler.EDRCoreAddonHandler;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.addon.service.EDRAddonService;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

/**
 * An empty class-level path puts each method's path directly under the base where this resource is
 * mounted.
 */
@Path("")
public class EDRAddonController
{
    @GET
    @Path("addon")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Map getAddonInfo(@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        // The ID is looked up before the try block, so a failure here is not converted into the
        // EDRCOMMON001 error.
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try{
            // The handler's map is returned as is and becomes the JSON response body.
            return EDRSelectiveEnableHandler.getInstance().getAddonInfo(customerID);
        }
        catch (Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while get addon info", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while get addon info",new String[]{});
        }
    }
    @PUT
    @Path("addon")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public void enableEDRAddon(EDRAddonBean addonInfo,@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        // Both IDs are read outside the try, so a lookup failure propagates without being wrapped.
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
         try {
            EDRAddonService.getInstance().updateEDRAddon(addonInfo,customerID,userId);
        }
        catch (EDRAPIException edrAPIEx){
            // The exception is rethrown unchanged so a service-level API error keeps its own code
            // and message. This catch must stay ahead of the general Exception catch, or that
            // catch would replace the error with EDRCOMMON001.
            throw edrAPIEx;
        }
        catch(Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred while enable or disabling the edr addon",exp);
            throw new EDRAPIException("EDRCOMMON001","Exception occurred while enable or disabling the edr addon",new String[]{});
        }
    }
    @GET
    @Path("addonStatus")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    public Map getAddonStatus(@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        Long customerId = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try{
            return EDRAddonService.getInstance().getEDRAddonStatusMap(customerId);
        }
        catch (Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while get addonStatus",exp);
            throw new EDRAPIException("EDRCOMMON001","Exception while get addonStatus",new String[]{});
        }
    }
    /**
     * Uses POST because the lookup criteria arrive as a JSON body mapped to computerDetailMap.
     * That map is passed to the handler unchanged, together with the customer ID.
     */
    @POST
    @Path("computers")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Map getUnmanagedComputerInfo(Map<String,Object> computerDetailMap,@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            return EDRSelectiveEnableHandler.getInstance().getEDRComputersInfo(computerDetailMap,customerID);
        }
        catch (Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred while get EDRComputers resources Details",exp);
            throw new EDRAPIException("EDRCOMMON001","Exception occurred while get EDRComputers resources Details",new String[]{});
        }
    }

    /**
     * Takes the same body shape as the computers endpoint, but routes it to getEDRCGInfo for
     * custom-group details.
     */
    @POST
    @Path("customGroups")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Map getUnmanagedCGInfo(Map<String,Object> computerDetailMap,@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            return EDRSelectiveEnableHandler.getInstance().getEDRCGInfo(computerDetailMap,customerID);
        }
        catch (Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred while get EDRCustomGroups Details",exp);
            throw new EDRAPIException("EDRCOMMON001","Exception while getting EDRCustomGroups Details",new String[]{});
        }
    }
    @GET
    @Path("addon/resource/resourceFilters")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public EDRResFilterBean getResFiltersInfo(@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        // The result is a typed bean rather than a raw map, so its JSON shape follows
        // EDRResFilterBean's properties.
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            return EDRAddonService.getInstance().getAddonFiltersInfo(customerID);
        }
        catch (Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while get edr resource filters",exp);
            throw new EDRAPIException("EDRCOMMON001","Exception while get edr resource filters",new String[]{});
        }
    }
    @PUT
    @Path("addon/roles")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public void populateEDRRoles(@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        try{
            // Passes action code 1, marked in the existing comment as populating roles. No
            // customer or user ID from the request reaches the handler.
            EDRCoreAddonHandler.getInstance().handleRoles(1);  //1 for populate Roles
        }catch (Exception ex){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while populate EDR Roles",ex);
            throw new EDRAPIException("EDRCOMMON001","Exception while populate EDR Roles",new String[]{});
        }
    }
}
