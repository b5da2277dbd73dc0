/*
 * Endpoints that read, reset and acknowledge the agent token of a component named by the path ID.
 * Each call goes straight to the EDRAgentTokenHandler singleton and returns its map. Failures are
 * logged and replaced by EDRCOMMON001, with the same "getting component agent Token" message for
 * all three operations.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.util.EDRAPIException;
import com.me.edr.core.agenttoken.handler.EDRAgentTokenHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("")
public class EDRAgentTokenController
{
  
    @GET
    @Path("agentToken/{componentId}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    public Map getComponentAgentToken(@Context ContainerRequestContext requestContext, @PathParam("componentId") Long componentId) throws EDRAPIException
    {
        try
        {
            return EDRAgentTokenHandler.getInstance().getAgentToken(componentId);
        }
        catch(Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred in EDRAgentTokenController",exp);
            throw new EDRAPIException("EDRCOMMON001","Exception while getting component agent Token",new String[]{});
        }
      
    }
    @PUT
    @Path("agentToken/{componentId}/resetToken")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Map resetAgentToken(@Context ContainerRequestContext requestContext, @PathParam("componentId") Long componentId,Map tokenDetailsMap) throws EDRAPIException
    {
        try
        {
            return EDRAgentTokenHandler.getInstance().resetAgentToken(componentId,tokenDetailsMap);
        }
        catch(Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred in EDRAgentTokenController",exp);
            // The message and log text match the other two endpoints, so only the logged stack
            // trace shows which operation failed.
            throw new EDRAPIException("EDRCOMMON001","Exception while getting component agent Token",new String[]{});
        }
      
    }  
    @PUT
    @Path("agentToken/{componentId}/tokenAcknowledge")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public Map acknowledgeAgentToken(@Context ContainerRequestContext requestContext, @PathParam("componentId") Long componentId,Map tokenDetailsMap) throws EDRAPIException
    {
        try
        {
            return EDRAgentTokenHandler.getInstance().updateTokenUsageAcknowledge(componentId,tokenDetailsMap);
        }
        catch(Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception occurred in EDRAgentTokenController",exp);
            throw new EDRAPIException("EDRCOMMON001","Exception while getting component agent Token",new String[]{});
        }
      
    }  
}
