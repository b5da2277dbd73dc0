/*
 * Localizes the incident status and detection source columns of the incident table, and decides
 * which columns to show based on export state and user role. checkIfColumnRendererable runs for
 * each column before any cell is drawn. renderCell lets the default transformer render each cell,
 * then overwrites the VALUE attribute for the two transformed columns. identifyStatus holds the
 * rule that maps a status code to a message and is public.
 */
package com.me.edr.webclient.edr.incident;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.edr.core.util.EDRLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Custom Transformer class for EDR NG Canned reports - Incident Status Transformer
 *
 *
 */
public class EDRIncidentStatusTransformer extends DefaultTransformer {


    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String columnalais = tableContext.getPropertyName();
        String isExport = request.getParameter("isExport");
        boolean isRead = request.isUserInRole("EDR_Read");
        boolean isWrite = request.isUserInRole("EDR_Write");
        // An export request, detected by the mere presence of isExport, drops the checkbox and
        // incident id columns.
        if ((columnalais.equals("checkbox") || columnalais.equals("MEEDRIncident.INCIDENT_ID")) && isExport != null) { //No I18N
            return false;
        } else if (columnalais.equals("MEEDRIncident.INCIDENT_ID") && (!isWrite && isRead)){
            return false;
        } else {
            return super.checkIfColumnRendererable(tableContext);
        }
    }

    /**
     * This method is used to handle the component table cell rendering for transforming.
     * Transforms the Incident view's Incident status values based on the status taken from the
     * incident class constants.
     *
     * @param tableContext
     */
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            HttpServletRequest srvRequest = tableContext.getRequest();
            tableContext.getViewContext().getUniqueId();
            Object data = tableContext.getPropertyValue();
            String isExport = srvRequest.getParameter("isExport");
            String columnalais = tableContext.getPropertyName();
            if (columnalais.equals("MEEDRIncident.INCIDENT_STATUS")) { //No I18N
                // A null status fails the unboxing, which is caught and logged, and the cell keeps
                // its default value.
                int incidentStatus = (Integer)data;
                String statusValue = identifyStatus(incidentStatus);
                columnProperties.put("VALUE",statusValue);  //No I18N
            }
            if (columnalais.equals("MEEDRIncident.MULTIPLE_DETECTION_SOURCE")) {
                Map<String, String> map = new HashMap<>();
                map.put("1", I18N.getMsg("dc.edr.common.ANTI-RANSOMWARE")); //No I18N
                map.put("2", I18N.getMsg("dc.edr.common.BEHAVIOURS")); //No I18N
                map.put("3", I18N.getMsg("dc.edr.common.ML_PROCESS")); //No I18N
                String types = (String) data;
                // The stored value is a comma separated list of source codes, and each piece is
                // looked up exactly as split, with no trimming. For example, "1,3" becomes the
                // anti-ransomware and ML process labels joined by a comma and a space.
                String typesString = Arrays.stream(types.split(",")).map(map::get).collect(Collectors.joining(", ")); //No I18N
                columnProperties.put("VALUE", typesString);
            }
        } catch(Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while transforming incident status view",exp);
        }
    }

    /**
     * Only status 1 reads as unresolved, and any other code, including 0 or a negative one, reads
     * as resolved. If the message lookup fails, the empty string comes back.
     */
    public String identifyStatus(int incidentStatus) {
        String statusValue = "";
        try {
            if (incidentStatus == 1) {
                statusValue = I18N.getMsg("dc.edr.unresolved");
            } else {
                statusValue = I18N.getMsg("dc.admin.helpdeskserver.sdpresolved");
            }
        } catch(Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while transforming incident status view",exp);
        }
        return statusValue;
    }
}
