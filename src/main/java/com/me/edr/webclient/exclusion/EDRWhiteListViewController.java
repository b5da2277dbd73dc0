/*
 * Narrows the exclusion list view's query before the base view action runs it. The view's existing
 * criteria are ANDed with an optional exclusion-type filter and a filter on the current customer,
 * and a sort on EXCLUSION_ID is added. The query goes to super.setCriteria only after all of these
 * changes, so the base class sees the final criteria.
 */
package com.me.edr.webclient.exclusion;

import com.adventnet.client.components.table.web.DCViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller for Exclusion List View
 */
public class EDRWhiteListViewController extends DCViewRetrieverAction
{
    private static final int EDR_WHITE_LIST_HASH_TYPE= 1;

    public EDRWhiteListViewController()
    {
        super();
    }

    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        HttpServletRequest request = viewCtx.getRequest();
        //Retrieve the already configured criteria for the view.
        Criteria criteria = selectQuery.getCriteria();
        String type=request.getParameter("type");
        Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        Criteria cri = null;
        
        // An absent, empty or "0" type adds no type filter. Any other value, for example "3",
        // still filters on type 1 and not on the value passed.
        if((type != null) && (!type.equalsIgnoreCase("")) 
                && (!type.equalsIgnoreCase("0"))) {
            cri = new Criteria(new Column("Exclusion", "EXCLUSION_TYPE"), EDR_WHITE_LIST_HASH_TYPE, QueryConstants.EQUAL);
            if(criteria != null) {
                criteria = criteria.and(cri);
            } else {
                criteria = cri;
            }
        }
        // This filter is always applied, so only rows whose exclusion group belongs to the current
        // customer are listed.
        cri = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), custId, QueryConstants.EQUAL);
        if(criteria != null) {
            criteria = criteria.and(cri);
        } else {
            criteria = cri;
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("Exclusion","EXCLUSION_ID",false));
        super.setCriteria(selectQuery, viewCtx);
    }
}
