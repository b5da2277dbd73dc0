/*
 * Counts a customer's exclusions twice, once by exclusion type and once by detection source. Both
 * counts use getExclusionCountSQ, which joins Exclusion through EdrExclusionGroupToExclusion to
 * EdrExclusionGroup, groups by the named Exclusion column and counts each group. Each caller adds
 * a CUSTOMER_ID criterion on EdrExclusionGroup and maps each group value to a bean setter. Query
 * errors are logged, and the bean is returned filled only up to the failure.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.edr.api.v1.model.detection.EDRDetectionSourceExclusionBean;
import com.me.edr.api.v1.model.detection.EDRExclusionStatusBean;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class EDRExclusionHandler {

    private static EDRExclusionHandler handler;

    public static EDRExclusionHandler getInstance() {
        if (handler == null) {
            handler = new EDRExclusionHandler();
        }
        return handler;
    }

    /**
     * Public entry point that delegates directly to the private type-wise count.
     */
    public EDRExclusionStatusBean getExclusionCountDetails(long customerId) {
        return getEdrExclusionDetails(customerId);
    }

    private EDRExclusionStatusBean getEdrExclusionDetails(long customerID) {
        EDRExclusionStatusBean edrExclusionStatusBean = new EDRExclusionStatusBean();
        Integer status, count;
        // Grouping by EXCLUSION_TYPE yields one row per type together with its count.
        SelectQuery selectQuery = getExclusionCountSQ("EXCLUSION_TYPE");
        // The criterion is on the joined group table, so only exclusions linked to a group of this
        // customer are counted; a left-joined exclusion without a group has a null CUSTOMER_ID and
        // fails the equality.
        Criteria customerIdCriteria = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        selectQuery.setCriteria(customerIdCriteria);
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {

                status = (Integer) ds.getValue("EXCLUSION_TYPE");
                count = (Integer) ds.getValue("exclusionCount");
                // A null type, or a type outside 1 to 4, sets no field.
                if (status != null) {
                    switch (status) {
                        // By setter, type 1 is the signer count, 2 the SHA count, 3 the executable
                        // path count and 4 the glob count.
                        case 1:
                            edrExclusionStatusBean.setExclusionSignerCount(count);
                            break;
                        case 2:
                            edrExclusionStatusBean.setExclusionSHACount(count);
                            break;
                        case 3:
                            edrExclusionStatusBean.setExclusionEXEPathCount(count);
                            break;
                        case 4:
                            edrExclusionStatusBean.setExclusionGlobCount(count);
                            break;
                    }
                }
            }
            // The total is the sum of the four per-type fields read back from the bean. Example: 3
            // signer, 5 SHA, 2 path and 1 glob exclusions give 11. Types ignored above add nothing
            // to this total.
            edrExclusionStatusBean.setExclusionTotalCount(edrExclusionStatusBean.getExclusionSHACount() + edrExclusionStatusBean.getExclusionSignerCount() + edrExclusionStatusBean.getExclusionEXEPathCount() + edrExclusionStatusBean.getExclusionGlobCount());
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting edrDetectionsCount", e);
        }
        return edrExclusionStatusBean;
    }

    /**
     * exclusionGrpBy names a column of Exclusion that is both selected and grouped on. The count
     * carries the alias exclusionCount, which both callers read.
     */
    private SelectQuery getExclusionCountSQ(String exclusionGrpBy) {

        SelectQuery query = new SelectQueryImpl(Table.getTable("Exclusion"));
        Column exclusionGrpByCol = new Column("Exclusion", exclusionGrpBy);
        Column exclusionCount = exclusionGrpByCol.count();
        query.addSelectColumn(exclusionGrpByCol);
        exclusionCount.setColumnAlias("exclusionCount");
        query.addSelectColumn(exclusionCount);
        // Left joins keep every exclusion row until the caller's customer criterion filters them.
        query.addJoin(new Join("Exclusion", "EdrExclusionGroupToExclusion", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("EdrExclusionGroupToExclusion", "EdrExclusionGroup", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, Join.LEFT_JOIN));
        List grpByList = new ArrayList();
        grpByList.add(exclusionGrpByCol);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        return query;

    }

    /**
     * Public entry point that delegates directly to the private source-wise count.
     */
    public EDRDetectionSourceExclusionBean getExclusionCountDetailsDetectionSourceWise(long customerId) {
        return getEdrExclusionDetailsDetectionSourceWise(customerId);
    }


    private EDRDetectionSourceExclusionBean getEdrExclusionDetailsDetectionSourceWise(long customerID) {
        EDRDetectionSourceExclusionBean edrExclusionBean = new EDRDetectionSourceExclusionBean();
        Integer detection_source, count;
        // Uses the same grouped count as the type breakdown, keyed by DETECTION_SOURCE instead.
        SelectQuery selectQuery = getExclusionCountSQ("DETECTION_SOURCE");
        Criteria customerIdCriteria = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        selectQuery.setCriteria(customerIdCriteria);
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
            while (ds.next()) {

                detection_source = (Integer) ds.getValue("DETECTION_SOURCE");
                count = (Integer) ds.getValue("exclusionCount");
                // A null source, or a value outside the four handled cases, sets no field.
                if (detection_source != null) {
                    // 0: all sources, 1: ransomware, 2: behavior, 3: Microsoft connector
                    switch (detection_source) {
                        case 0:
                            edrExclusionBean.setExcludeForAllCount(count);
                            break;
                        case 1:
                            edrExclusionBean.setExcludeForRansomwareCount(count);
                            break;
                        case 2:
                            edrExclusionBean.setExcludeForBehaviorCount(count);
                            break;
                        case 3:
                            edrExclusionBean.setExcludeForMcCount(count);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting edrExclusionCountDetectionWise", e);
        }
        return edrExclusionBean;
    }
}
