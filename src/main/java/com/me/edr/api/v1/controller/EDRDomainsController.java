/*
 * Returns the domain list for a customer and login, wrapping the handler's list in a map under the
 * key "domainlist".
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("")
public class EDRDomainsController
{
  
  @GET
  @Path("domains")
  @CustomerSegmented(requireCustomerID = true)
  @Produces({"application/json"})
  public Map getDomainsList(@Context ContainerRequestContext requestContext) throws EDRAPIException
  {
    Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
    Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
    try
    {
      List domains =EDRSummaryHandler.getInstance().getDomainsList(customerID, loginId);
      // An anonymous HashMap subclass fills the map in an instance initializer. This compiles
      // because domains is effectively final, and the response JSON is an object with a single
      // field.
      return new HashMap() {{
        put("domainlist", domains);
      }};
    }
    catch(Exception e)
    {
      // This failure is logged at INFO, not at SEVERE as in the other controllers, before being
      // replaced by EDRCOMMON001.
      EDRLogger.COMMON_LOGGER.log(Level.INFO,"Exception while EDR Domains list", e);
      throw new EDRAPIException("EDRCOMMON001","Exception while EDR Domains list",new String[]{});
    }
  }
}
