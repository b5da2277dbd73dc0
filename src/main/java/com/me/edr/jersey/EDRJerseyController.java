/*
 * Supplies the fixed set of REST controller classes that the host loads. A new set is built on
 * each call, so a caller may change the set it gets without affecting later calls.
 */
package com.me.edr.jersey;

import com.me.edr.api.v1.controller.EDRAddonController;
import com.me.edr.api.v1.controller.EDRAgentTokenController;
import com.me.edr.api.v1.controller.EDRDashBoardSummaryDetailsController;
import com.me.edr.api.v1.controller.EDRDeviceIsolationController;
import com.me.edr.api.v1.controller.EDRDomainsController;
import com.me.edr.api.v1.controller.EDREvalTrackerController;
import com.me.edr.api.v1.controller.EDRIncidentDetailsController;
import com.me.edr.api.v1.controller.EDRPolicyController;
import com.me.edr.api.v1.controller.EDRProcessEventController;
import com.me.edr.api.v1.controller.EDRProcessEventTreeController;
import com.me.edr.api.v1.controller.EDRProductMeta;
import com.me.edr.api.v1.controller.EDRSelectiveConfigController;
import com.me.edr.api.v1.controller.EDRSupEventDetailsController;
import com.me.edr.api.v1.controller.EDRSuspEventSettingController;
import com.me.edr.api.v1.controller.EDRSuspiciousEventCommandController;
import com.me.edr.api.v1.controller.EDRUserDetailsBeanController;
import com.me.edr.api.v1.controller.MEEDRExclusionController;
import com.me.edr.api.v1.controller.MPDashboardController;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The REST controller classes of the EDR API, handed to the host's Jersey loader.
 */
public class EDRJerseyController {

    /**
     * This is a static method, not a constructor, since it declares a return type even though it
     * shares the class name; callers invoke it as EDRJerseyController.EDRJerseyController().
     */
    public static Set<Class<?>> EDRJerseyController() {
        // LinkedHashSet keeps the listed order when iterated and drops a class listed twice. A
        // controller missing from this list is not handed to the Jersey loader, so any new
        // controller must be added here.
        return new LinkedHashSet<>(Arrays.asList(
                EDRAddonController.class,
                EDRAgentTokenController.class,
                EDRDashBoardSummaryDetailsController.class,
                EDRDeviceIsolationController.class,
                EDRDomainsController.class,
                EDREvalTrackerController.class,
                EDRIncidentDetailsController.class,
                EDRPolicyController.class,
                EDRProcessEventController.class,
                EDRProcessEventTreeController.class,
                EDRProductMeta.class,
                EDRSelectiveConfigController.class,
                EDRSupEventDetailsController.class,
                EDRSuspEventSettingController.class,
                EDRSuspiciousEventCommandController.class,
                EDRUserDetailsBeanController.class,
                MEEDRExclusionController.class,
                MPDashboardController.class));
    }
}
