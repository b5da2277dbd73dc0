/*
 * Renders the recovery status column of the incident devices table as localized text, and hides
 * the selection and incident id columns on export. The framework calls checkIfColumnRendererable
 * once per column and renderCell once per cell. renderCell lets the default transformer fill the
 * cell first, then replaces its VALUE attribute for RECOVERY_STATUS. To do that it uses
 * identifyStatus to turn the numeric code into a message.
 */
package com.me.edr.webclient.edr.incident;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.edr.core.util.EDRLogger;

import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Custom Transformer class for EDR NG Canned reports - Incident
 *
 */
public class EDRIncidentDevicesViewTransformer extends DefaultTransformer {

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String columnAlias = tableContext.getPropertyName();
        String isExport = request.getParameter("isExport");
        // Any isExport parameter counts as an export request, even an empty one, because only its
        // presence is tested.
        if ((columnAlias.equals("checkbox") || columnAlias.equals("Incident.INCIDENT_ID")) && isExport != null) { //No I18N
            return false;
        } else {
            return super.checkIfColumnRendererable(tableContext);
        }

    }

    /**
     * Method is used to handle the component table cell rendering for transforming.
     * @param tableContext
     */
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            // The default rendering runs first so that the VALUE written below overrides it. If
            // data is null, the Integer unboxing throws, the catch logs it, and the cell keeps its
            // default value.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            HttpServletRequest srvRequest = tableContext.getRequest();
            tableContext.getViewContext().getUniqueId();
            Object data = tableContext.getPropertyValue();
            String isExport = srvRequest.getParameter("isExport");
            String columnAlias = tableContext.getPropertyName();
            if (columnAlias.equals("RECOVERY_STATUS")) { //No I18N
                int recoveryStatus = (Integer) data;
                String statusValue = identifyStatus(recoveryStatus);
                columnProperties.put("VALUE", statusValue); //No I18N
            }
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while transforming incident devices recovery status view", exp);
        }
    }

    /**
     * Maps each code to a message key: 1 is in progress, 2 is failure, 3 is partial success, 4 is
     * success, and 5 or -1 is inapplicable. Every other code, such as 0, is not initiated. If the
     * message lookup throws, the empty string is returned.
     */
    public String identifyStatus(int recoveryStatus) {
        String statusValue = "";
        try {
        if (recoveryStatus == 1) {
            statusValue = I18N.getMsg("dc.edr.common.IN_PROGRESS");
        } else if (recoveryStatus == 2) {
            statusValue = I18N.getMsg("dc.common.FAILURE");
        } else if (recoveryStatus == 3) {
            statusValue = I18N.getMsg("dc.edr.restore.partialSuccess");
        } else if (recoveryStatus == 4) {
            statusValue = I18N.getMsg("dc.admin.fos.success");
        } else if (recoveryStatus == 5 || recoveryStatus == -1) {
            statusValue = I18N.getMsg("dc.edr.restore.inapplicable");
        }
        else {
            statusValue = I18N.getMsg("dc.edr.restore.notInitiated");
        }
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while transforming incident devices recovery status view", exp);
        }
        return statusValue;
    }
}
