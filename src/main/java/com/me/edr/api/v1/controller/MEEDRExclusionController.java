/*
 * Exposes REST endpoints that create, edit, delete and read EDR exclusion rules for the calling
 * customer, plus lookups used to fill an exclusion form. Each handler reads the customer ID, and
 * for writes the user ID, from the request context. It then validates the input or checks the
 * caller's roles and passes the work to the EDRExclusionHandler or EDRBehaviorHandler singletons.
 * Writes set fixed config metadata (config ID, collection file and, for add and delete, config
 * name) on the bean before handing it over. Reads return an empty list or bean when the caller has
 * neither EDR_Write nor EDR_Admin, and unexpected exceptions are logged and rethrown as
 * EDRAPIException with code EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.filters.ExclusionValRegex;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.EDRExclusionBehaviourBean;
import com.me.edr.api.v1.model.config.EDRExclusionBean;
import com.me.edr.api.v1.model.config.EDRExclusionConfigBean;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.core.Exclusion.EDRExclusionHandler;
import com.me.edr.core.detection.handler.EDRBehaviorHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("")
public class MEEDRExclusionController {

    @Context
    private ContainerRequestContext requestContext;

    @POST
    @Path("exclusionCfg")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/json")
    public void addExclusionConfig(EDRExclusionConfigBean configBean, @Context ContainerRequestContext requestContext) throws APIException {

        // The customer and user IDs come from the request, not the JSON body, and overwrite
        // whatever the client sent in those bean fields.
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        EDRExclusionHandler edrExclusionHandler = EDRExclusionHandler.getInstance();
        configBean.setCustomerID(customerID);
        configBean.setUserID(userId);
        boolean validExclusion;
        try {
            // The assignment inside the condition keeps the pattern check result so the inner
            // branch can tell which failure happened. Because || short-circuits, the duplicate
            // lookup runs only for a valid pattern. Null is passed here where modifyExclusion
            // passes the ID being edited.
            if (!(validExclusion = ExclusionValRegex.isValidExclusion(configBean.getData())) || (edrExclusionHandler.isDataAlreadyPresent(configBean.getData(), customerID, null))) {
                // An invalid pattern is reported as EDREX0002. Reaching the next throw means the
                // pattern was valid but the data is already present, which is reported as
                // EDREX0001.
                if (!validExclusion) {
                    EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Exclusion Pattern Mismatch");
                    throw new EDRAPIException("EDREX0002", "Exclusion Pattern Mismatch");
                }
                EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Rule already added");
                throw new EDRAPIException("EDREX0001", "Rule already added");
            }
            // These fixed values tie the rule to the exclusion configuration and its
            // edr-exclusion.json collection. Edit and delete set the same config ID and file name.
            configBean.setConfigName("EDR_EXCLUSION");
            configBean.setConfigID(EDRExclusionConstant.EXCLUSION_CONFIG_ID);
            configBean.setConfigDesc("Whitelisting Configuration for EDR");
            configBean.setCollectionFileName("edr-exclusion.json");
            edrExclusionHandler.addEdrConfig(configBean, Boolean.FALSE);
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Exception while deploying Exclusion config", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while deploying Exclusion config");
        }
    }

    @PUT
    @Path("exclusionCfg/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes("application/json")
    public void modifyExclusion(@PathParam("exclusionID") Long exclusionID, EDRExclusionConfigBean configBean, @Context ContainerRequestContext requestContext) throws APIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        EDRExclusionHandler edrExclusionHandler = EDRExclusionHandler.getInstance();
        configBean.setCustomerID(customerID);
        configBean.setUserID(userId);
        boolean validExclusion;
        try {
            // Same two checks as on add, but split into separate branches, and the duplicate
            // lookup receives the exclusionID being edited instead of null.
            if (!(validExclusion = ExclusionValRegex.isValidExclusion(configBean.getData()))) {
                EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Exclusion Pattern Mismatch");
                throw new EDRAPIException("EDREX0002", "Exclusion Pattern Mismatch");
            } else if ((edrExclusionHandler.isDataAlreadyPresent(configBean.getData(), customerID, exclusionID))) {
                EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Rule already added");
                throw new EDRAPIException("EDREX0001", "Rule already added");
            }
            // Only the customer, collection file and config ID are set before the update, which is
            // keyed by exclusionID. Name and description are left as sent.
            configBean.setCustomerID(customerID);
            configBean.setCollectionFileName("edr-exclusion.json");
            configBean.setConfigID(EDRExclusionConstant.EXCLUSION_CONFIG_ID);
            edrExclusionHandler.updateEdrConfig(configBean, exclusionID);
        } catch (APIException ex) {
            throw ex;
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception while Editing exclusion", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while Editing exclusion");
        }
    }

    @DELETE
    @Path("exclusionCfg/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    public void deleteExclusion(@PathParam("exclusionID") Long exclusionID, @Context ContainerRequestContext requestContext) throws APIException {

        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        // The user ID is read directly from the security principal rather than through EDRAPIUtil.
        // It goes to the handler as a separate argument instead of being set on the bean.
        User dcUser = (User) requestContext.getSecurityContext().getUserPrincipal();
        Long dcUserID = dcUser.getUserID();

        EDRExclusionHandler edrExclusionHandler = EDRExclusionHandler.getInstance();
        EDRExclusionConfigBean configBean = new EDRExclusionConfigBean();
        configBean.setCustomerID(customerID);
        // There is no APIException pass-through here, so any failure from the handler is logged
        // and reported as EDRCOMMON001.
        try {
            configBean.setConfigName("EDR_EXCLUSION");
            configBean.setConfigID(EDRExclusionConstant.EXCLUSION_CONFIG_ID);
            configBean.setCollectionFileName("edr-exclusion.json");
            edrExclusionHandler.deleteEdrConfig(configBean, exclusionID, dcUserID);
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception while Delete exclusion", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while delete exclusion");
        }
    }

    @GET
    @Path("exclusionCfg/allowedPath/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    public List getAllowedPathList(@PathParam("exclusionID") Long exclusionID, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        // Starts as an empty list, so a caller without EDR_Write or EDR_Admin receives an empty
        // result rather than an error.
        List allowedPathList = new ArrayList();
        try {
            User user = (User) requestContext.getSecurityContext().getUserPrincipal();
            // Only these two role names unlock the lookup, and the same check guards each read
            // endpoint below. The handler is given only exclusionID, with no customer ID.
            if (user.getAllRoles().contains("EDR_Write") || user.getAllRoles().contains("EDR_Admin")) {
                EDRExclusionHandler handler = EDRExclusionHandler.getInstance();
                allowedPathList = handler.getExclusionAllowedPaths(exclusionID);
            }
            return allowedPathList;
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception while getting allowedPath values", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting allowedPath values");
        }
    }

    @GET
    @Path("exclusionCfg/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    public EDRExclusionBean getExclusionDetails(@PathParam("exclusionID") Long exclusionID, @Context ContainerRequestContext requestContext) throws EDRAPIException {

        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        // Returned unfilled when the role check fails, so such clients get an empty bean instead
        // of an error.
        EDRExclusionBean bean = new EDRExclusionBean();
        try {
            User user = (User) requestContext.getSecurityContext().getUserPrincipal();
            if (user.getAllRoles().contains("EDR_Write") || user.getAllRoles().contains("EDR_Admin")) {
                EDRExclusionHandler edrExclusionHandler = EDRExclusionHandler.getInstance();
                // The customer ID from the request is passed along with exclusionID.
                return edrExclusionHandler.getExclusionDetails(exclusionID, customerID);
            }
            return bean;
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception while getting Exclusion Details", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting Exclusion Details");
        }
    }

    @GET
    @Path("exclusionCfg/behaviorAlerts")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    public List<EDRExclusionBehaviourBean> behaviorAlerts(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        List<EDRExclusionBehaviourBean> behaviorAlertsList = new ArrayList<>();
        try {
            User user = (User) requestContext.getSecurityContext().getUserPrincipal();
            if (user.getAllRoles().contains("EDR_Write") || user.getAllRoles().contains("EDR_Admin")) {
                // No customer ID is passed to this lookup, and the role check is the only filter
                // applied here.
                behaviorAlertsList = EDRBehaviorHandler.getInstance().getBehaviorAlert(2);
            }
            return behaviorAlertsList;
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception while getting behaviorAlerts values", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting behaviorAlerts values");
        }
    }

    @GET
    @Path("incident/{incidentId}/exclusion")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/json")
    public EDRExclusionBean prepopulateAlertsDetailsInExclusion(@PathParam("incidentId") Long incidentId, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        EDRExclusionBean edrExclusionBean = new EDRExclusionBean();
        try {
            User user = (User) requestContext.getSecurityContext().getUserPrincipal();
            Long customerId = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
            if (user.getAllRoles().contains("EDR_Write") || user.getAllRoles().contains("EDR_Admin")) {
                // Builds an exclusion bean from the given incident and the caller's customer ID.
                // Callers without the roles get the empty bean created above.
                edrExclusionBean = EDRExclusionHandler.getInstance().prePopulateExclusion(incidentId, customerId);
            }
            return edrExclusionBean;
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception while prePopulate exclusion", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while exclusionCfg prePopulate");
        }
    }
}
