/*
 * Narrows a SelectQuery so that a login without the "All_Managed_Computer" role sees only rows
 * whose resource is mapped to it. It does this by joining UserResourceMapping through
 * ManagedEDRComponent or Resource and ANDing a LOGIN_ID equality criterion. getEDRRBCAUsingCG runs
 * that scoping first and then makes sure ManagedEDRComponent is joined from Resource. The helper
 * is reached through a lazily created shared instance.
 */
package com.me.edr.core.rbda;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

public class EDRRBCAUtil {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EDRRBCAUtil provider = null;

    public static EDRRBCAUtil getInstance() {
        if (provider == null) {
            provider = new EDRRBCAUtil();
        }
        return provider;
    }

    /**
     * The ManagedEDRComponent check runs on the query after scoping, so the join added below never
     * duplicates one already in the table list.
     */
    public SelectQuery getEDRRBCAUsingCG(SelectQuery selectQuery, Long loginID) {
        selectQuery = getRBCAQueryUsingCG(selectQuery, loginID);
        boolean managedComponentTableCheck = selectQuery.getTableList().contains(new Table("ManagedEDRComponent"));
        if (!managedComponentTableCheck) { //MC table may be added while creating selquery using cg
            selectQuery.addJoin(new Join("Resource", "ManagedEDRComponent", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        }
        return selectQuery;
    }

    public SelectQuery getRBCAQueryUsingCG(SelectQuery selectQuery, Long loginID) {
        // A null, zero or negative login ID returns the query untouched, with no role check and no
        // filtering.
        if (loginID != null && loginID > 0) {
            boolean isUserResourceMappingPresent = selectQuery.getTableList().contains(new Table("UserResourceMapping"));
            boolean isResourcePresent = selectQuery.getTableList().contains(new Table("Resource"));
            boolean isManagedEDRComponentPresent = selectQuery.getTableList().contains(new Table("ManagedEDRComponent"));
            // Holders of this role bypass all filtering, so the query comes back without the
            // mapping join or the criterion.
            boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            try {
                if (!isAdmin) {
                    Criteria userIdCriteria = getUserMappingCriteria(loginID);
                    // ManagedEDRComponent is preferred as the join source. If neither it nor
                    // Resource is in the query, no join is added, but the LOGIN_ID criterion is
                    // still ANDed on.
                    if (isManagedEDRComponentPresent) {
                        if (!isUserResourceMappingPresent) {
                            selectQuery.addJoin(managedEDRComponentToUserResMapJoin());
                        }
                    } else if (isResourcePresent && !isUserResourceMappingPresent) {
                        selectQuery.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                    }
                    selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, userIdCriteria);
                }
            } catch (Exception exp) {
                EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRRBCAUtil", exp);
            }
        }
        return selectQuery;
    }

    private Criteria getUserMappingCriteria(Long loginID) {
        Column userIDCol = Column.getColumn("UserResourceMapping", "LOGIN_ID");
        return new Criteria(userIDCol, loginID, QueryConstants.EQUAL);
    }

    private Join managedEDRComponentToUserResMapJoin() {
        return new Join("ManagedEDRComponent", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
    }
    
}
