/*
 * Combines several counts into one component summary bean for a customer. Managed and unmanaged
 * counts come from a JSON object built by EDRSummaryHandler, and the unhealthy, not-updated and
 * infected counts come from its other getters. The yet-to-manage figure is the DC managed computer
 * count minus the EDR-enabled count in SE.
 */
package com.me.edr.core.detection.beanHandler;

import com.me.edr.api.v1.model.component.EDRComponentSummaryBean;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import org.json.JSONObject;

public class EDRComponentSummaryHandler {

    private static EDRComponentSummaryHandler handler;

    public static EDRComponentSummaryHandler getInstance() {
        if (handler == null) {
            handler = new EDRComponentSummaryHandler();
        }
        return handler;
    }

    public EDRComponentSummaryBean getComponentSummary(long customerId, Long loginId) throws Exception {
        EDRComponentSummaryBean componentSummaryBean = new EDRComponentSummaryBean();
        EDRSummaryHandler summaryHandler = EDRSummaryHandler.getInstance();
        JSONObject componentJSON = summaryHandler.getManagedAndUnManagedComponentsCount(customerId, loginId);
        int enabledComponents = EDRComponentManageHandler.getInstance().getEDREnabledComputersCountInSE(customerId);
        int dcManagedComputersCount = summaryHandler.getDCManagedComputersCount(Boolean.TRUE);
        // This difference is reported below as the vulnerable count and is also the numerator of
        // the percentage.
        int yetToManage = dcManagedComputersCount - enabledComponents;
        int addonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerId);
        int percentage = 0;
        // Only addon status 2 computes a percentage; any other status reports "0%". Example: 40
        // managed computers and 30 enabled give 10 yet to manage, and 10 / 40 = 0.25, which rounds
        // to 25 and is shown as "25%".
        if (addonStatus == 2) {
            percentage = (int) Math.round((yetToManage * 1.0 / dcManagedComputersCount) * 100d);
        }

        // optInt yields 0 when the key is absent from the JSON.
        componentSummaryBean.setManaged_components_count(componentJSON.optInt("managed_component"));
        componentSummaryBean.setUn_managed_components_count(componentJSON.optInt("un_managed_component"));
        componentSummaryBean.setUnhealthy_components_count(summaryHandler.getUnHealthyComponentsCount(customerId));
        componentSummaryBean.setNot_updated_components_count(summaryHandler.getNotUpDatedComponentsCount(customerId));
        componentSummaryBean.setInfected_components_count(summaryHandler.getInfectedComponentsCount(customerId, loginId));
        componentSummaryBean.setYet_to_manage_components_percentage(percentage + "%");
        componentSummaryBean.setVulnerable_components_count(yetToManage);

        return componentSummaryBean;
    }
}
