/*
 * Exposes create, read, update and delete endpoints for selective-enable configurations, scoped to
 * a configuration type and to the caller's customer. Each handler reads the customer ID from the
 * request context and resolves the config-type bean through EDRConfigHandler. It then stamps the
 * customer ID onto that bean and passes it, with the body or config ID, to the
 * SelectiveEnableHandler singleton. Any exception raised inside the try blocks is logged at INFO
 * on the exclusion logger and replaced with an EDRAPIException carrying code EDRCOMMON001, so the
 * client never sees the underlying message.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigTypeBean;
import com.me.edr.api.v1.model.config.EDRSelectiveEnableConfigBean;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.core.selectiveEnable.SelectiveEnableHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Hashtable;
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
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRSelectiveConfigController {

    @Context
    private ContainerRequestContext requestContext;

    /**
     * Creates a configuration under the given type from the JSON body. On success it returns the
     * empty Hashtable made below, which serializes as an empty JSON object, so the client gets no
     * ID back from this call.
     */
    @POST
    @Path("selectiveEnable/{configTypeID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Hashtable addARWSelectiveEnable(@PathParam("configTypeID") Long configTypeID,
                                           EDRSelectiveEnableConfigBean configBean,
                                           @Context ContainerRequestContext requestContext) throws EDRAPIException {
        // Read before the try block, so an error while extracting the customer ID escapes this
        // method's catch and is not turned into EDRCOMMON001.
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Hashtable response = new Hashtable();
        try {

            EDRConfigTypeBean edrConfigTypeBean = EDRConfigHandler.getInstance().getEdrConfigType(configTypeID);
            // An unknown type ID yields null here. Throwing a plain Exception sends it to the
            // catch below, so the client sees only the generic EDRCOMMON001 code and the
            // 'Incorrect Config Type ID' text appears only in the log.
            if(edrConfigTypeBean == null){
                throw new Exception("Incorrect Config Type ID");
            }
            // The customer ID reaches SelectiveEnableHandler only through this bean, so every
            // endpoint stamps it before calling the handler.
            edrConfigTypeBean.setCustomerID(customerID);
            SelectiveEnableHandler edrConfiguration = SelectiveEnableHandler.getInstance();
            edrConfiguration.addEdrConfig(configBean,edrConfigTypeBean);
            return response;
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception during EDR selective enable", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception during EDR selective enable", new String[0]);
        }
    }

    /**
     * Returns the handler's result for the given type and config ID as JSON, after the same type
     * lookup and customer stamping as the POST.
     */
    @GET
    @Path("selectiveEnable/{configTypeID}/{configID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Object getARWSelectiveEnable(@PathParam("configTypeID") Long configTypeID,
                                        @PathParam("configID") Long configID,
                                        EDRSelectiveEnableConfigBean configBean,
                                        @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            EDRConfigTypeBean edrConfigTypeBean = EDRConfigHandler.getInstance().getEdrConfigType(configTypeID);
            if(edrConfigTypeBean == null){
                throw new Exception("Incorrect Config Type ID");
            }
            edrConfigTypeBean.setCustomerID(customerID);
            SelectiveEnableHandler edrConfiguration = SelectiveEnableHandler.getInstance();
            return edrConfiguration.getEdrConfig(edrConfigTypeBean,configID);
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception during EDR selective enable", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception during EDR selective enable", new String[0]);
        }
    }

    @PUT
    @Path("selectiveEnable/{configTypeID}/{configID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Object putARWSelectiveEnable(@PathParam("configTypeID") Long configTypeID,
                                        @PathParam("configID") Long configID,
                                        EDRSelectiveEnableConfigBean edrConfigBean,
                                        @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            EDRConfigTypeBean edrConfigTypeBean = EDRConfigHandler.getInstance().getEdrConfigType(configTypeID);
            // Unlike the other endpoints, this one also rejects a null config ID, because that ID
            // is copied into the body bean below.
            if(edrConfigTypeBean == null || configID == null){
                throw new Exception("Incorrect Config Type ID or Config ID");
            }
            edrConfigTypeBean.setCustomerID(customerID);
            // The config ID from the path overwrites any ID in the body, so the URL decides which
            // record is updated. A missing body makes this line throw, and the catch turns that
            // into EDRCOMMON001.
            edrConfigBean.setConfigID(configID);
            SelectiveEnableHandler edrConfiguration = SelectiveEnableHandler.getInstance();
            edrConfiguration.updateEdrConfig(edrConfigBean,edrConfigTypeBean);
            // The literal string SUCCESS is returned on completion; every failure leaves through
            // the catch instead.
            return "SUCCESS";
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception during EDR selective enable", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception during EDR selective enable", new String[0]);
        }
    }

    /**
     * Removes one configuration. The config ID goes to the handler without the null check the PUT
     * performs, and the response is the string SUCCESS.
     */
    @DELETE
    @Path("selectiveEnable/{configTypeID}/{configID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Object deleteARWSelectiveEnable(@PathParam("configTypeID") Long configTypeID,
                                           @PathParam("configID") Long configID,
                                           @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            EDRConfigTypeBean edrConfigTypeBean = EDRConfigHandler.getInstance().getEdrConfigType(configTypeID);
            if(edrConfigTypeBean == null){
                throw new Exception("Incorrect Config Type ID");
            }
            edrConfigTypeBean.setCustomerID(customerID);
            SelectiveEnableHandler edrConfiguration = SelectiveEnableHandler.getInstance();
            edrConfiguration.deleteEdrConfig(edrConfigTypeBean,configID);
            return "SUCCESS";
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO, "Exception during EDR selective enable", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception during EDR selective enable", new String[0]);
        }
    }
}
