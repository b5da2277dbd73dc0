/*
 * Controls which columns the exclusion list table shows and what text its cells carry.
 * checkIfColumnRendererable hides the selection and id columns for exports and for read-only
 * users, and otherwise falls back to the default rules. renderCell lets the default transformer
 * fill the cell first. It then replaces the VALUE attribute for the value, type and
 * detection-source columns, mapping stored numeric codes to localized labels.
 */
package com.me.edr.webclient.exclusion;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.edr.core.util.EDRLogger;

import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class EDRWhiteListingTransformer extends DefaultTransformer
{
    @Override
    protected boolean checkIfColumnRendererable( TransformerContext tableContext) throws Exception {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String columnalais   = tableContext.getPropertyName();
        String isExport      = request.getParameter("isExport");
        boolean isRead       = request.isUserInRole("EDR_Read");
        boolean isWrite      = request.isUserInRole("EDR_Write");
        // An isExport parameter with any value, even an empty one, drops the checkbox and id
        // columns from the output.
        if((columnalais.equals("checkbox") || columnalais.equals("Exclusion.EXCLUSION_ID")) && isExport != null)
        {
            return false;                        
        }
        else if(columnalais.equals("Exclusion.EXCLUSION_ID") && !isWrite && isRead)
        {
            // Users who hold EDR_Read but not EDR_Write do not get the id column. Users with both
            // roles fall through to the default check.
            return false;    
        } 
        return super.checkIfColumnRendererable(tableContext);
    }
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            // Runs first so that the VALUE entries put into the rendered attributes below
            // overwrite the default one.
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            HttpServletRequest srvRequest = tableContext.getRequest();
            tableContext.getViewContext().getUniqueId();
            Object data = tableContext.getPropertyValue();
            String value = "";
            srvRequest.getParameter("isExport");
            String columnalais = tableContext.getPropertyName();
            String type = "";
            if (columnalais.equals("Exclusion.VALUE")) { 
                Integer exType = (Integer) tableContext.getAssociatedPropertyValue("Exclusion.EXCLUSION_TYPE");
                int exclusionType = exType.intValue();
                // Only type 4 values are rewritten. For other types, or a null value, the default
                // rendering stands. A null EXCLUSION_TYPE throws here and is caught below.
                if(exclusionType == 4 && data != null){
                    value = (String) data;
                    // The pattern matches two literal backslashes and the replacement is a single
                    // one, so a stored a\\b (two backslashes) displays as a\b.
                    value =value.replaceAll("\\\\\\\\", "\\\\");
                    columnProperties.put("VALUE", value);
                }
            }
            else if (columnalais.equals("Exclusion.EXCLUSION_TYPE")) {
                // Codes 1 to 4 map to labels. Any other code leaves VALUE as an empty string.
                int exType = (Integer)data;
                if(exType == 1){
                    type = I18N.getMsg("dc.edr.common.SIGNER");
                }else if(exType == 2) {
                    type = I18N.getMsg("dc.edr.common.HASH");
                }
                else if(exType == 3) {
                    type = I18N.getMsg("dc.edr.common.PEPATH");
                }
                else if(exType == 4){
                    type = I18N.getMsg("dc.edr.common.GLOB");
                    
                }
                columnProperties.put("VALUE", type);

            }
            else if (columnalais.equals("Exclusion.DETECTION_SOURCE")) {
                // Code 0 maps to the ALL_ENGINES label and codes 1 to 3 map to single-engine
                // labels. Unknown codes render as empty text.
                int exType = (Integer)data;
                String detectionSource = "";
                if(exType == 1) {
                    detectionSource = I18N.getMsg("dc.edr.common.RANSOMWARE_ENGINE");
                } else if(exType == 2) {
                    detectionSource = I18N.getMsg("dc.edr.common.BEHAVIOR_ENGINE");
                }
                else if(exType == 3) {
                    detectionSource = I18N.getMsg("dc.edr.common.ML_PROCESS");
                }
                else if(exType == 0) {
                    detectionSource = I18N.getMsg("dc.edr.common.ALL_ENGINES");
                }
                columnProperties.put("VALUE", detectionSource);
                
            }
        }
        catch (Exception e) {
            // Failures, such as a code that is not an Integer, are logged and not rethrown, so the
            // cell keeps whatever VALUE was set before the failure.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while transforming EDRWhiteListing Transformer", e);
        }
    }
}
