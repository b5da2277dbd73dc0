/*
 * Reads per-request values from a JAX-RS context: the customer id stored as a request property,
 * and the login and user ids from the User principal of its security context; the shared INSTANCE
 * keeps no state between calls.
 */
package com.me.edr.api;

import com.me.ems.framework.uac.api.v1.model.User;

import javax.ws.rs.container.ContainerRequestContext;

/**
 * Reads the customer, login and user of a REST request from its context.
 */
public class EDRAPIUtil {

    public static final String CUSTOMER_ID = "customerId";
    private static final EDRAPIUtil INSTANCE = new EDRAPIUtil();

    public static EDRAPIUtil getInstance() {
        return INSTANCE;
    }

    public Long getCustomerIdFromRequestContext(ContainerRequestContext requestContext) {
        return (Long) requestContext.getProperty(CUSTOMER_ID);
    }

    public Long getLoginIdFromReq(ContainerRequestContext requestContext) {
        User user = getUser(requestContext);
        return user == null ? null : user.getLoginID();
    }

    public Long getUserIdFromReq(ContainerRequestContext requestContext) {
        User user = getUser(requestContext);
        return user == null ? null : user.getUserID();
    }

    private User getUser(ContainerRequestContext requestContext) {
        // A missing security context gives null, so both id getters return null instead of
        // throwing; a principal that is not a User makes the cast throw ClassCastException.
        return requestContext.getSecurityContext() == null ? null : (User) requestContext.getSecurityContext().getUserPrincipal();
    }
}
