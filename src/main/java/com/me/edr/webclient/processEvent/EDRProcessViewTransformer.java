/*
 * Customizes the process list cells after default rendering. For the PRODUCT column, the displayed
 * text is cleared and the value is carried instead as a processName entry in a JSON PAYLOAD
 * attribute. All other columns stay as the default transformer rendered them.
 */
package com.me.edr.webclient.processEvent;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.edr.core.util.EDRLogger;

import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EDRProcessViewTransformer extends DefaultTransformer {
    
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            HttpServletRequest srvRequest = tableContext.getRequest();
            tableContext.getViewContext().getUniqueId();
            Object data = tableContext.getPropertyValue();
            srvRequest.getParameter("isExport");
            String columnalais = tableContext.getPropertyName();
            if (columnalais.equals("EDRProcessInfo.PRODUCT")) { 
                JSONObject payload = new JSONObject();
                // A value that is not a String throws ClassCastException, which is logged below.
                // With org.json, a null value leaves the payload without a processName key.
                payload.put("processName", (String) data);
                columnProperties.put("PAYLOAD", payload);
                columnProperties.put("VALUE", "");
                }
        }
        catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while transforming process event list view", e);
        }
    }
}
