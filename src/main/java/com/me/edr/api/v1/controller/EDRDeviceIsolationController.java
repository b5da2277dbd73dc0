/*
 * Endpoints that isolate or de-isolate devices, either one device by path ID or several in bulk.
 * Both pass the customer ID, the login ID and the request bean to EDRDeviceIsolationHandler and
 * return its map. Errors are logged and replaced by EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.component.EDRDeviceIsolationBean;
import com.me.edr.core.deviceisolation.EDRDeviceIsolationHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Map;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("")
public class EDRDeviceIsolationController
{
  @POST
  @Path("devices/{componentId}/isolation")
  @CustomerSegmented(requireCustomerID = true)
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Map deviceIsolation(@Context ContainerRequestContext requestContext, @PathParam("componentId") Long componentId,EDRDeviceIsolationBean deviceIsolationBean) throws EDRAPIException
  {
    Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
    Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
    try
    {
      return EDRDeviceIsolationHandler.getInstance().deviceIsolation(customerID,componentId, deviceIsolationBean,loginId);
    }
    catch (Exception e)
    {
      EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while Device Isolation", e);
      throw new EDRAPIException("EDRCOMMON001","Exception while device isolation or de-isolation.",new String[]{});
      
    }
  }
  @POST
  @Path("devices/bulkIsolation")
  @CustomerSegmented(requireCustomerID = true)
  @Consumes({"application/json"})
  @Produces({"application/json"})
  public Map bulkDeviceIsolation( EDRDeviceIsolationBean deviceIsolationBean,@Context ContainerRequestContext requestContext) throws EDRAPIException
  {
    Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
    Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
    try
      {
        return EDRDeviceIsolationHandler.getInstance().bulkDeviceIsolation(customerID,deviceIsolationBean,loginId);
      }
    catch (Exception e)
      {
        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while Device Isolation", e);
        // One error message covers both isolation and de-isolation, for either form.
        throw new EDRAPIException("EDRCOMMON001","Exception while device isolation or de-isolation.",new String[]{});
      }
  }
}
