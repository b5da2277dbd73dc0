/*
 * Narrows the component list query using request parameters and the current customer's add-on
 * status, then hands it to the parent controller. Each filter is ANDed onto the query: a fixed OS
 * platform, managed status 61 or 62, and applicable OS versions. Optional status and domain
 * filters are added when those parameters are given. When the add-on status is 2, a non-null
 * component ID and the suspension criteria are added too. The query is then passed through
 * getRBCAQuery with the request before super.setCriteria is called.
 */
package com.me.edr.webclient.devices;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.addon.utils.EDRSelectiveEnableUtil;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.webclient.EDRGeneralController;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class EDRComponentViewController extends EDRGeneralController {

    
    @Override
    public void setCriteria(SelectQuery selectQuery, final ViewContext viewCtx) {
	HttpServletRequest request = viewCtx.getRequest();
	final String status = request.getParameter("status");
	String domainName = request.getParameter("domain");
        // The status is fetched once and reused by both add-on checks, so the two checks always
        // agree within one request.
        int addonStatus = getAddonStatus();
	EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, new Criteria(new Column("Computer","OS_PLATFORM"), 1, QueryConstants.EQUAL));
	if(addonStatus == 2) {
	    EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"),null,QueryConstants.NOT_EQUAL));
	}
	// A missing, empty or "all" status adds no filter. Any other value must parse as an integer,
	// or Integer.valueOf throws NumberFormatException out of this method.
	if(status != null && !status.equalsIgnoreCase("") && !status.equalsIgnoreCase("all")){		
	    EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, EDRSupEventDetailsHandler.getInstance().getComponentStatusCriteria(Integer.valueOf(status)));
	}
	// The domain parameter follows the same rule: null, empty or "all" (case-insensitive) skips
	// the filter.
	if(domainName != null && !domainName.equalsIgnoreCase("") && !domainName.equalsIgnoreCase("all")){
	    EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,
		    new Criteria(new Column("Resource","DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
	}
	int[] DCManagedStatusArray= {61,62};
	EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,
		new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), DCManagedStatusArray, QueryConstants.IN));
	EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria());
	if(addonStatus == 2) {
	    EDRComponentManageHandler.getInstance().setIsSuspendedCriteria(selectQuery);
	}
	// The query returned by getRBCAQuery, not the original, is what the parent receives.
	selectQuery = getRBCAQuery(selectQuery, request);
	super.setCriteria(selectQuery, viewCtx);
    }
    /**
     * Returns 0 when the lookup throws. The status-2 filters are then skipped for this request,
     * and the query still runs.
     */
    private int getAddonStatus() {
        int adddonStatus = 0;
        try {
            adddonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(CustomerInfoUtil.getInstance()
                    .getCustomerId());
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured while fetching addon status for EDRComponentViewController", exp);
        }
        return adddonStatus;
    }

}
