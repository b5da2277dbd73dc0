package com.me.edr.webclient;

import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Cell rendering shared by the EDR views.
 */
public class EDRSyMClientUtil {

    /**
     * Renders a resource name cell: the name is shown, and the payload (checkBoxValue, which the
     * caller may fill further) carries the resource id and name for the client's row actions and
     * checkbox.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void renderResourceActionEmber(TransformerContext tableContext, HashMap columnProperties, Object data, String resourceId, JSONObject checkBoxValue) {
        // The same checkBoxValue object is put as PAYLOAD, so puts the caller makes later still
        // reach the cell. resourceId stays text.
        checkBoxValue.put("resourceId", resourceId);
        checkBoxValue.put("resourceName", data);
        columnProperties.put("VALUE", data);
        columnProperties.put("PAYLOAD", checkBoxValue);
    }
}
