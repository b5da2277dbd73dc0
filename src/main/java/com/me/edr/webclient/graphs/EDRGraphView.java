/*
 * Supplies the counts for the incident graph under two fixed label keys: unresolved incidents for
 * the current customer and login, and resolved incidents for the customer.
 */
package com.me.edr.webclient.graphs;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.edr.core.incident.handler.EDRIncidentUtil;

import java.util.HashMap;
import java.util.logging.Level;

public class EDRGraphView extends GraphDataProducer {
    
    @SuppressWarnings("rawtypes")
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        HashMap<String, Long> graphData = new HashMap<>();
        // Read outside the try, so a failure here propagates to the caller instead of being
        // logged.
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            graphData.put("Unresolved Incidents", (long) (EDRIncidentUtil.getInstance().getUnresolvedIncidentCount(customerId, loginId)));
            graphData.put("Resolved Incidents", (long) (EDRIncidentUtil.getInstance().resolvedIncidentCount(customerId)));
        } catch (Exception e) {
            // The partly filled map is still returned, so a failed count yields zero or one
            // entries rather than an exception.
            logger.log(Level.SEVERE, "Exception while generating values for Incident Graph :: " + graphName, e);
        }
        return graphData;
    }
}
