/*
 * Reads and updates a customer's EDR policy and switches next-gen antivirus on or off, through the
 * EDRPreferenceHandler singleton. The update path stamps the caller's customer and user IDs on the
 * incoming bean and refuses to enable engines the customer is not entitled to. It then saves the
 * bean and echoes it back. The NGAV toggle loads the stored policy, sets the ML and behaviour
 * engines to the requested state and saves it. Only after that does it write the NGAV_STATUS
 * parameter that the update path checks, and then it logs an event. Failures other than the
 * explicit EDRSETTING003 checks come back as EDRCOMMON001 without the cause being logged.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.preferences.EDRNextGenAVStatusBean;
import com.me.edr.api.v1.model.preferences.EDRPreferencesBean;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.util.EDRParamHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("")
public class EDRPolicyController {
    private static String sourceClass = EDRPolicyController.class.getName();

    /**
     * Content negotiation matches only clients that accept the vendor type
     * application/getEDRPolicy.v1+json, not plain application/json.
     */
    @GET
    @Path("/policy")
    @CustomerSegmented(requireCustomerID = true)
    @Produces({"application/getEDRPolicy.v1+json"})
    public EDRPreferencesBean getEDRPolicy(@Context ContainerRequestContext crc) throws EDRAPIException {
        String sourceMethod = "getEDRPolicy";
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(crc);
        try {
            return EDRPreferenceHandler.getInstance().getEDRPolicy(customerID);
        } catch (Exception ex) {
            throw new EDRAPIException("EDRCOMMON001", "Exception while fetching the technicians event based settings", new String[0]);
        }
    }

    @POST
    @Path("/policy")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public EDRPreferencesBean updateEDRPolicy(EDRPreferencesBean edrPreferencesBean, @Context ContainerRequestContext crc) throws EDRAPIException {
        String sourceMethod = "updateEDRPolicy";
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(crc);
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(crc);
        // IDs from the request overwrite any customerId or userId sent in the body, so the saved
        // policy is attributed to the caller.
        edrPreferencesBean.setCustomerId(customerID);
        edrPreferencesBean.setUserId(userId);
        try {
            // Turning on ransomware protection needs an ARW-eligible customer. Both guards throw
            // EDRSETTING003, which the catch below passes on. An engine left out is unchanged.
            if (edrPreferencesBean.getRansomwarePolicyBean() != null && edrPreferencesBean.getRansomwarePolicyBean().getStatus() && !EDRARWLicenseUtil.getInstance().isArwEligibleCustomer()) {
                throw new EDRAPIException("EDRSETTING003", "Exception while updating settings", new String[0]);
            }

            // Enabling the ML or behaviour engine is refused only while NGAV_STATUS is stored as
            // the string false. If the parameter is unset or holds any other value, the check
            // passes.
            if (((edrPreferencesBean.getMlEnginePolicyBean() != null && edrPreferencesBean.getMlEnginePolicyBean().getStatus()) || (edrPreferencesBean.getBehaviourEnginePolicy() != null && edrPreferencesBean.getBehaviourEnginePolicy().getStatus())) && Boolean.FALSE.toString().equals(EDRParamHandler.getInstance().getEDRParam("NGAV_STATUS"))) {
                throw new EDRAPIException("EDRSETTING003", "Exception while updating settings", new String[0]);
            }
            EDRPreferenceHandler.getInstance().updateEDRPolicy(edrPreferencesBean);
            // Returns the bean it received, now carrying the customer and user IDs, not a copy
            // reloaded after saving.
            return edrPreferencesBean;
        } catch (EDRAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new EDRAPIException("EDRCOMMON001", "Exception while updating settings", new String[0]);
        }
    }

    @POST
    @Path("/nextGenAV")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes({"application/json"})
    @Produces({"application/json"})
    public EDRNextGenAVStatusBean updateNGAVStatus(EDRNextGenAVStatusBean edrNextGenAVStatusBean, @Context ContainerRequestContext crc) throws EDRAPIException {
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(crc);
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(crc);
        try {
            // Starting from the saved policy means only the two engine statuses change. A stored
            // policy lacking the behaviour or ML engine bean fails here with EDRCOMMON001.
            EDRPreferencesBean edrPreferencesBean = EDRPreferenceHandler.getInstance().getEDRPolicy(customerID);
            edrPreferencesBean.getBehaviourEnginePolicy().setStatus(edrNextGenAVStatusBean.isNextGenAVEnable());
            edrPreferencesBean.getMlEnginePolicyBean().setStatus(edrNextGenAVStatusBean.isNextGenAVEnable());
            edrPreferencesBean.setUserId(userId);
            // This saves through the handler directly, so the NGAV_STATUS guard in updateEDRPolicy
            // above does not apply. Enabling therefore works even while the parameter still reads
            // false, and the parameter is updated afterwards.
            EDRPreferenceHandler.getInstance().updateEDRPolicy(edrPreferencesBean);

            if (edrNextGenAVStatusBean.isNextGenAVEnable()) {
                EDRParamHandler.getInstance().addOrUpdateEDRParams("NGAV_STATUS", Boolean.TRUE.toString());
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 9, 80103, "dc.edr.ngav.enabled.remarks", null));
            } else {
                // A disable reason is stored only when it is non-null and non-empty; otherwise
                // ngav_disable_remarks is not touched.
                if (null != edrNextGenAVStatusBean.getReason() && !"".equals(edrNextGenAVStatusBean.getReason())) {
                    EDRParamHandler.getInstance().addOrUpdateEDRParams("ngav_disable_remarks", edrNextGenAVStatusBean.getReason());
                }
                EDRParamHandler.getInstance().addOrUpdateEDRParams("NGAV_STATUS", Boolean.FALSE.toString());
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 9, 80104, "dc.edr.ngav.disabled.remarks", null));
            }
            return edrNextGenAVStatusBean;
        } catch (Exception ex) {
            // A failure after the policy is already saved still reports only EDRCOMMON001.
            throw new EDRAPIException("EDRCOMMON001", "Exception while updating settings", new String[0]);
        }
    }
}
