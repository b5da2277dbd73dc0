/*
 * Stores named string settings as PARAM_NAME and PARAM_VALUE rows of the EDRParam table, with
 * single and bulk reads and upserts. Every public method catches and logs its own exceptions, so a
 * failure shows up as null, an empty or partial map, or a table left unchanged. The bulk upsert
 * fetches the matching rows, rewrites their values through updateParamsDataObj, builds rows for
 * the remaining names with addParamsDataObj, and saves both through one update.
 */
package com.me.edr.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class EDRParamHandler {

    static EDRParamHandler paramHandler;

    private EDRParamHandler() {}

    public static EDRParamHandler getInstance() {
        if (paramHandler == null) {
            paramHandler = new EDRParamHandler();
        }
        return paramHandler;
    }

    /**
     * Upserts one name: with no matching row a new one is added; otherwise the row that DO.getRow
     * returns gets the new value, and if several rows share the name, only that row changes.
     */
    public void addOrUpdateEDRParams(String paramName, String paramValue) {
        try {
            DataObject DO = SyMUtil.getPersistenceLite().get("EDRParam", getParamNameCriteria(paramName));
            if (DO.isEmpty()) {
                Row paramsRow = new Row("EDRParam");
                paramsRow.set("PARAM_NAME", paramName);
                paramsRow.set("PARAM_VALUE", paramValue);
                DO.addRow(paramsRow);
                SyMUtil.getPersistenceLite().add(DO);
            } else {
                Row paramsRow = DO.getRow("EDRParam");
                paramsRow.set("PARAM_NAME", paramName);
                paramsRow.set("PARAM_VALUE", paramValue);
                DO.updateRow(paramsRow);
                SyMUtil.getPersistenceLite().update(DO);
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while adding EvalTracker value", e);
        }
    }

    /**
     * Returns null both when the name is absent and when the lookup fails, so callers can't tell
     * the two cases apart.
     */
    public String getEDRParam(String paramName) {
        try {
            DataObject DO = SyMUtil.getPersistenceLite().get("EDRParam", getParamNameCriteria(paramName));
            if (DO.isEmpty()) {
                return null;
            } else {
                Row paramsRow = DO.getRow("EDRParam");
                return paramsRow.getString("PARAM_VALUE");
            }
        } catch (Exception e) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting EvalTracker value", e);
            return null;
        }
    }

    /**
     * Names with no row are simply missing from the result, e.g. asking for a and b when only a
     * exists yields a one-entry map.
     */
    public Map getEDRParamsInBulk(String[] paramNames) {
        Map<String, String> paramDetailsMap = new HashMap<>();
        try {
            DataObject dataObject = SyMUtil.getPersistenceLite().get("EDRParam", getParamNameInBulkCriteria(paramNames));
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("EDRParam");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    paramDetailsMap.put(row.getString("PARAM_NAME"), row.getString("PARAM_VALUE"));
                }
            }
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[EDRParamHandler] Unable to retrieve params in bulk", exp);
        }
        return paramDetailsMap;
    }

    /**
     * CONTAINS matches paramPrefix anywhere in the name, not only at its start, so "Scan" would
     * also pick up "LastScanTime".
     */
    public Map getEDRParamsInBulk(String paramPrefix) {
        Map<String, String> paramDetailsMap = new HashMap<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRParam"));
            selectQuery.addSelectColumn(new Column("EDRParam", "*"));
            selectQuery.setCriteria(getParamNameInBulkCriteria(paramPrefix));
            DataObject dataObject = SyMUtil.getPersistenceLite().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows("EDRParam");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    paramDetailsMap.put(row.getString("PARAM_NAME"), row.getString("PARAM_VALUE"));
                }
            }
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[EDRParamHandler] Unable to retrieve params in bulk", exp);
        }
        return paramDetailsMap;
    }

    /**
     * The map passed in is changed: updateParamsDataObj removes from it every name that already
     * had a row, so afterwards it holds only the names that were inserted. A map that doesn't
     * support remove makes the whole call fail, and the failure is only logged.
     */
    public void addOrUpdateParamsInBulk(Map<String, String> paramsMap) {
        try {
            String[] paramNamesArr = paramsMap.keySet().toArray(new String[0]);
            DataObject dataObj = SyMUtil.getPersistenceLite().get("EDRParam", getParamNameInBulkCriteria(paramNamesArr));
            if (!dataObj.isEmpty()) {
                EDRParamDOMap paramDOMap = updateParamsDataObj(paramsMap, dataObj);
                dataObj = paramDOMap.getDataObject();
                // Rows for the names that had no match are merged into the same DataObject, so
                // they go to the same update call as the changed rows.
                dataObj.merge(addParamsDataObj(paramDOMap.getParamsMap()));
                SyMUtil.getPersistenceLite().update(dataObj);
            } else {
                // When no name exists yet, every entry becomes a new row and is added.
                dataObj = addParamsDataObj(paramsMap);
                SyMUtil.getPersistenceLite().add(dataObj);
            }
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "[EDRParamHandler] Unable to add Or update params in bulk", exp);
        }
    }

    private EDRParamDOMap updateParamsDataObj(Map<String, String> paramsMap, DataObject dataObj) throws DataAccessException {
        Iterator itr = dataObj.getRows("EDRParam");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String currentParam = row.getString("PARAM_NAME");
            // Each fetched row takes its value from the map under its stored name, and that name
            // is then removed, leaving only unmatched names for addParamsDataObj.
            row.set("PARAM_VALUE", paramsMap.get(currentParam));
            paramsMap.remove(currentParam);
            dataObj.updateRow(row);
        }
        return new EDRParamDOMap(dataObj, paramsMap);
    }

    private DataObject addParamsDataObj(Map<String, String> paramsMap) throws DataAccessException {
        DataObject dataObj = new WritableDataObject();
        for (String paramName : paramsMap.keySet()) {
            Row row = new Row("EDRParam");
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramsMap.get(paramName));
            dataObj.addRow(row);
        }
        return dataObj;
    }

    private Criteria getParamNameInBulkCriteria(String paramPrefix) {
        return new Criteria(new Column("EDRParam", "PARAM_NAME"), paramPrefix, QueryConstants.CONTAINS);
    }

    private Criteria getParamNameInBulkCriteria(String[] paramNames) {
        // IN matches any of the given names.
        return new Criteria(new Column("EDRParam", "PARAM_NAME"), paramNames, QueryConstants.IN);
    }

    private Criteria getParamNameCriteria(String paramName) {
        return new Criteria(new Column("EDRParam", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    }

}
