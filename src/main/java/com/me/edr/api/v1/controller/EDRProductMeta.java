/*
 * Offers two read-only endpoints. One returns product metadata that joins the customer's add-on
 * status with the ARW licence type, and the other returns the customer's ARW licence details. Both
 * read the customer ID from the request context. Both log any exception to the common logger and
 * turn it into EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.common.EDRProductMetaBean;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.license.model.EDRARWLicenseDetails;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.logging.Level;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("")
public class EDRProductMeta {
    public EDRProductMeta() {
    }

    @GET
    @Path("edrMeta")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    public EDRProductMetaBean getAddonStatus(@Context ContainerRequestContext crc) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(crc);
        try {
            EDRProductMetaBean meta = new EDRProductMetaBean();
            // The add-on status is set first as an int from the factory API. The same bean is then
            // handed to populateLicenseType before being returned.
            meta.setAddonStatus(EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID));
            EDRARWLicenseUtil.getInstance().populateLicenseType(meta);
            return meta;
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAddonController", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting addon Status", new String[0]);
        }
    }

    @GET
    @Path("licenseDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/json"})
    public EDRARWLicenseDetails getArwLicenseDetails(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            // The licence details object from EDRARWLicenseUtil is returned directly as the JSON
            // body.
            return EDRARWLicenseUtil.getInstance().getARWLicenseDetails(customerID);
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in Getting ARW- License Details", exp);
            // The single-argument EDRAPIException constructor is used here, so the client receives
            // the code with no message text.
            throw new EDRAPIException("EDRCOMMON001");
        }
    }
}
