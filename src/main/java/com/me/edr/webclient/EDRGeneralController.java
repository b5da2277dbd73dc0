package com.me.edr.webclient;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.rbda.EDRRBCAUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the EDR view controllers: scopes a view's query to the resources the signed-in login
 * may see.
 */
public class EDRGeneralController extends DMViewRetrieverAction {

    /**
     * Joins UserResourceMapping and keeps the login's own resources, unless the login holds the
     * All_Managed_Computer role or no one is signed in.
     */
    public SelectQuery getRBCAQuery(SelectQuery selectQuery, HttpServletRequest request) {
        // The login comes from the request. The scoping belongs to EDRRBCAUtil, and callers must
        // use the query it returns.
        return EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery, SYMClientUtil.getLoginId(request));
    }
}
