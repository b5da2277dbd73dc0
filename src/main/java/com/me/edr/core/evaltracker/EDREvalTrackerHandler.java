/*
 * Keeps named usage counters in the EDRParam table, with each value stored as a decimal string.
 * addEvalTrackerValues creates a counter at "1" or adds one to an existing counter, and it also
 * writes the new value back into the caller's bean. getEDREvalTraceData reads a fixed set of view
 * counters into a JSON object of integers. getPromoJSON reports promo license state taken from the
 * promo API.
 */
package com.me.edr.core.evaltracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.common.EDREvalTrackerBean;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDREvalTrackerHandler {
    
    private static EDREvalTrackerHandler handler;
    /**
     * A new counter starts at this string, and each later call adds INCREMENTAL_COUNT_PARAMS_VALUE
     * to it.
     */
    public static final String DEFAULT_PARAMS_VALUE = "1";
    public static final int INCREMENTAL_COUNT_PARAMS_VALUE = 1;
    public static final String INCIDENT_VIEW = "incident_view";
    public static final String NGAV_VIEW = "ngav_view ";
    public static final String ARW_VIEW = "arw_view ";
    public static final String COMPONENT_VIEW = "components_view";
    public static final String POLICY_VIEW = "policy_view";
    public static final String DETECTIONS_VIEW = "detections_view";
    public static final String ALERT_TREE_VIEW = "alert_tree_view";
        
    public static EDREvalTrackerHandler getInstance() {
        if (handler == null) {
            handler = new EDREvalTrackerHandler();
        }
        return handler;
    }
    
    /**
     * A failure in the query itself is thrown as DataAccessException. A failure while parsing rows
     * is only logged, and the JSON built so far is returned. Names with no row are simply absent
     * from the result.
     */
    public JSONObject getEDREvalTraceData() throws DataAccessException {
    	SelectQuery query = new SelectQueryImpl(Table.getTable("EDRParam"));
    	Column selColumn = new Column("EDRParam", "*");
    	query.addSelectColumn(selColumn);
    	// The trailing false makes the match case-insensitive. DETECTIONS_VIEW is not in the list;
    	// it appears only as the output key for incident_view.
    	query.setCriteria(new Criteria(new Column("EDRParam", "PARAM_NAME"), new String[]{INCIDENT_VIEW, COMPONENT_VIEW, POLICY_VIEW, ALERT_TREE_VIEW, NGAV_VIEW, ARW_VIEW}, QueryConstants.IN, false));
    	DataObject DO = SyMUtil.getPersistence().get(query);
        JSONObject evalTraceJson = new JSONObject();        
      try{
        if(!DO.isEmpty()){
            Iterator edrParamIt = DO.getRows("EDRParam");
            while(edrParamIt.hasNext()){
                Row edrParamRow = (Row) edrParamIt.next();
                String param_name = (String) edrParamRow.get("PARAM_NAME");
                // This comparison is case-sensitive, unlike the query match, so only the exact
                // lowercase name is renamed.
                if(param_name.equals(INCIDENT_VIEW))
                    param_name = DETECTIONS_VIEW;
                Integer param_value = Integer.valueOf((String) edrParamRow.get("PARAM_VALUE"));                
                evalTraceJson.put(param_name, param_value);
            }            
        }
      }catch(Exception ex){
          EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while fetching Eval-tracker data", ex);
        }       
      return evalTraceJson;
    }
    
    /**
     * With no row, a new row is created with value "1". With a stored "4", the row is updated to
     * "5". Errors are logged and not thrown, so the bean is returned either way and a caller
     * cannot tell from it whether the write succeeded.
     */
    public EDREvalTrackerBean addEvalTrackerValues(EDREvalTrackerBean evalTracker)
    {
        try {
            String paramName = evalTracker.getParam_name();
            Criteria paramNameCriteria = new Criteria(new Column("EDRParam", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRParam", paramNameCriteria);
            // The empty DataObject from the lookup is reused to carry the new row into add.
            if (DO.isEmpty()) {
                        Row paramsRow = new Row("EDRParam");
                        paramsRow.set("PARAM_NAME", evalTracker.getParam_name());
                        paramsRow.set("PARAM_VALUE", DEFAULT_PARAMS_VALUE);
                evalTracker.setParam_value((DEFAULT_PARAMS_VALUE));
                DO.addRow(paramsRow);
                SyMUtil.getPersistence().add(DO);

            } else {
                Row paramsRow = DO.getRow("EDRParam");
                // Throws NumberFormatException if the stored value is not an integer, which the
                // catch below logs.
                int countInInt = Integer.parseInt((String) paramsRow.get("PARAM_VALUE"))+INCREMENTAL_COUNT_PARAMS_VALUE;
                String countInString = String.valueOf(countInInt);
                paramsRow.set("PARAM_VALUE", countInString);               
                evalTracker.setParam_value(countInString);
                DO.updateRow(paramsRow);
                SyMUtil.getPersistence().update(DO);
            }
            } catch (Exception e) {
                EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while adding EvalTracker value", e);
            }
        return evalTracker;    
    }

    /**
     * licensePendingDate holds 1 if the add-on was enabled at least once and 0 otherwise.
     */
    public JSONObject getPromoJSON() {
        JSONObject promoJSON = new JSONObject();
        promoJSON.put("PROMO_LICENSE_STATE", EDRApiFactoryProvider.getEDRPromoAPI().getPromoState());
        Integer promoOneTimeCheck= EDRApiFactoryProvider.getEDRPromoAPI().isAddonEnabledAtleastOnce()?1:0;
        promoJSON.put("licensePendingDate", promoOneTimeCheck);
        return promoJSON;
    }
}
