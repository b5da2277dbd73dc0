// Stand-in for the host's view controller base: the view page builds the query and hands it to setCriteria.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

public class DMViewRetrieverAction {

    /** Controllers add their criteria, joins and sorts to the query in place; the host adds nothing more here. */
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
    }
}
