/*
 * Restricts the process event view to the events linked to one suspicious event id taken from the
 * request. That filter is ANDed onto the view's configured criteria before the base view action
 * runs the query.
 */
package com.me.edr.webclient.processEvent;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import javax.servlet.http.HttpServletRequest;

public class EDRProcessEventViewController extends DMViewRetrieverAction {
    
    public EDRProcessEventViewController() {
        super();
    }
    
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        //Retrieve the already configured criteria for the view.
        Criteria criteria = selectQuery.getCriteria();
        String eventId = request.getParameter("eventId");
      
        Criteria cri = null;
        
        // An absent, empty or "0" eventId adds no filter, so the query keeps its configured
        // criteria, which may be null. The id is passed as the request string and is not parsed to
        // a number.
        if (eventId != null && !eventId.equalsIgnoreCase("") && !eventId.equalsIgnoreCase("0")) {
            cri = new Criteria(new Column("ProcessEventToSusEvent", "SUP_EVENT_ID"), eventId, QueryConstants.EQUAL);
            if (criteria != null) {
                criteria = criteria.and(cri);
            } else {
                criteria = cri;
            }
        }
        selectQuery.setCriteria(criteria);
        super.setCriteria(selectQuery, viewCtx);
    }
}
