// Stand-in for the host's application handler: the enabled state of a host application, kept in DMApplication.IS_ENABLED.
package com.me.devicemanagement.framework.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class DMApplicationHandler {

    public static void updateDMApplicationStatus(String applicationName, Boolean isEnabled) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl("DMApplication");
        updateQuery.setCriteria(new Criteria(new Column("DMApplication", "DMAPPLICATION_NAME"), applicationName, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("IS_ENABLED", isEnabled);
        SyMUtil.getPersistence().update(updateQuery);
    }
}
