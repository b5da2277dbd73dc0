/*
 * Read-only dashboard endpoints for a customer's threat summary, component summary and most
 * affected components. The customer and login IDs are read from the request before delegating to
 * the summary handlers. The login ID is passed for the two summaries but not for the
 * risky-components list. Errors are logged to the detection logger and replaced by EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.component.EDRComponentSummaryBean;
import com.me.edr.api.v1.model.component.EDRRiskyComponentsListBean;
import com.me.edr.api.v1.model.detection.EDRThreatsSummaryBean;
import com.me.edr.core.detection.beanHandler.EDRComponentSummaryHandler;
import com.me.edr.core.detection.beanHandler.EDRCriticalComponentsHandler;
import com.me.edr.core.detection.beanHandler.EDRThreatsSummaryHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("")
public class EDRDashBoardSummaryDetailsController
{
    @GET
    @Path("detections/summary")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    public EDRThreatsSummaryBean getEDRThreadSummaryDetails(@Context ContainerRequestContext requestContext) throws EDRAPIException
    {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        // Both IDs are forwarded to the handler as read, and neither is checked for null here.
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try{
            return EDRThreatsSummaryHandler.getInstance().getThreatsSummary(customerID, loginId);
        }
        catch (Exception e)
        {
          EDRLogger.DETECTION_LOGGER.log(Level.SEVERE,"Exception while getting getEDRThreadSummary  Details",e);
            throw new EDRAPIException("EDRCOMMON001","Exception while getting getEDRThreadSummary  Details",new String[]{});
        }
    }

  @GET
  @Path("components/summary")
  @CustomerSegmented(requireCustomerID = true)
  @Produces({"application/json"})
  public EDRComponentSummaryBean getEDRComponentsSummeryDetails(@Context ContainerRequestContext requestContext) throws EDRAPIException
  {
    Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
    Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
    try{
      return EDRComponentSummaryHandler.getInstance().getComponentSummary(customerID, loginId);
    }
    catch (Exception e)
    {
      EDRLogger.DETECTION_LOGGER.log(Level.SEVERE,"Exception while getting getEDRComponentsSummery Details",e);
      throw new EDRAPIException("EDRCOMMON001","Exception while getting getEDRComponentsSummery Details",new String[]{});
    }
  }
  
  @GET
  @Path("riskyComponents")
  @CustomerSegmented(requireCustomerID = true)
  @Produces({"application/json"})
  public EDRRiskyComponentsListBean getTopFiveAffectedComponentsList(@Context ContainerRequestContext requestContext) throws EDRAPIException
  {
    // Only the customer ID is read, so at this layer the list does not vary by logged-in user.
    Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
    try{
      // The list is raw-typed and passed through as the handler returns it, with no size or
      // content check here.
      List componentsList =EDRCriticalComponentsHandler.getInstance().getTopFiveAffectedComponentsList(customerID);
      // The list is wrapped in EDRRiskyComponentsListBean, so the JSON response is an object
      // holding the list rather than a top-level array.
      EDRRiskyComponentsListBean componentsListBean =new EDRRiskyComponentsListBean();
      componentsListBean.setRiskyComponentsList(componentsList);
      return componentsListBean;
    }
    catch (Exception e)
    {
      EDRLogger.DETECTION_LOGGER.log(Level.SEVERE,"Exception while getting getTopFiveAffectedComponentsList Details",e);
      throw new EDRAPIException("EDRCOMMON001","Exception while getting getTopFiveAffectedComponentsList Details",new String[]{});
    }
  }
}
