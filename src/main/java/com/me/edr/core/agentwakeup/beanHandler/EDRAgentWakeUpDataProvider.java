package com.me.edr.core.agentwakeup.beanHandler;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.agentwakeup.model.EDRAgentWakeUpBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the wake-up data of the agents that could not be woken directly; the agent reads it from
 * its component file and checks in when the wake-up time is later than its last check-in.
 */
public class EDRAgentWakeUpDataProvider {

    private static EDRAgentWakeUpDataProvider dataProvider = null;

    public static EDRAgentWakeUpDataProvider getInstance() {
        if (dataProvider == null) {
            dataProvider = new EDRAgentWakeUpDataProvider();
        }
        return dataProvider;
    }

    /**
     * Maps each bean's component id to {ComponentId, ResourceId, WakeUpTime}.
     */
    public Map getWakeUpDetailsMap(List wakeUpBeans) {
        // An empty list gives an empty map. A null list, or an element that is not an
        // EDRAgentWakeUpBean, throws.
        Map wakeUpDetailsMap = new HashMap();
        // Read once before the loop, so every agent woken in one call gets the same WakeUpTime.
        long wakeUpTime = SyMUtil.getCurrentTime();
        for (Object wakeUpBean : wakeUpBeans) {
            EDRAgentWakeUpBean agentWakeUpBean = (EDRAgentWakeUpBean) wakeUpBean;
            JSONObject wakeUpDetails = new JSONObject();
            wakeUpDetails.put("ComponentId", agentWakeUpBean.getComponent_id());
            wakeUpDetails.put("ResourceId", agentWakeUpBean.getResource_id());
            wakeUpDetails.put("WakeUpTime", wakeUpTime);
            // Keyed by component id, so a component listed twice keeps only its last bean's entry.
            wakeUpDetailsMap.put(agentWakeUpBean.getComponent_id(), wakeUpDetails);
        }
        return wakeUpDetailsMap;
    }
}
