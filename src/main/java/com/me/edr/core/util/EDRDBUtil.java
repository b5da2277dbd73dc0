/*
 * Gathers query helpers over the framework's Criteria and SelectQuery types, plus time-span
 * arithmetic and SHA-256 hex hashing. The criteria helpers build or extend a condition and hand it
 * back for the caller to run. removePersonalizeViewData is the one method here that deletes rows
 * itself.
 */
package com.me.edr.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.logging.Level;

public class EDRDBUtil {
    
    private static EDRDBUtil edrdbUtil = null;
    public static EDRDBUtil getInstance() {
        if(edrdbUtil == null){
            edrdbUtil = new EDRDBUtil();
        }
        return edrdbUtil;
    }
    
    public static Persistence getPersistence(){
        return SyMUtil.getPersistence();
    }
    
    public static Persistence getPersistenceLite() {
        return SyMUtil.getPersistenceLite();
    }
    
    /**
     * Builds an OR chain of equality tests on table.column, one per list element, e.g.
     * ["a","b","c"] gives ((col='a' OR col='b') OR col='c'). An empty list returns null, and each
     * element is cast to String, so other types throw ClassCastException.
     */
    public Criteria getNestedCriteria(List processList, String table, String column) {
        Criteria baseUUIDCriteria = null;
        Criteria additionalCriteria = null;
        if (processList.size() > 0) {
            baseUUIDCriteria = new Criteria(new Column(table, column), (String) processList.get(0), QueryConstants.EQUAL, false);
            for (int i = 1; i < processList.size(); i++) {
                additionalCriteria = new Criteria(new Column(table, column), (String) processList.get(i), QueryConstants.EQUAL, false);
                baseUUIDCriteria = criteriaNester(baseUUIDCriteria, additionalCriteria);
            }
        }
        return baseUUIDCriteria;
    }

    private Criteria criteriaNester(Criteria nestedCriteria, Criteria additionalCriteria) {
        return nestedCriteria.or(additionalCriteria);
    }
    
    /**
     * Changes the given query in place and returns the same object. With no existing criteria the
     * new one is set alone; otherwise it is joined with AND, and addOrCriteriaToSQ does the same
     * with OR.
     */
    public SelectQuery addAndCriteriaToSQ(SelectQuery selectQuery,Criteria newCriteria) { 
        Criteria existingCriteria = selectQuery.getCriteria();
        if (existingCriteria != null) {
            selectQuery.setCriteria(existingCriteria.and(newCriteria));
        }
        else{
            selectQuery.setCriteria(newCriteria);
        }
        return selectQuery;
    }
    
    public SelectQuery addOrCriteriaToSQ(SelectQuery selectQuery,Criteria newCriteria) {
        Criteria existingCriteria =selectQuery.getCriteria();
        if(existingCriteria != null) {
            selectQuery.setCriteria(existingCriteria.or(newCriteria));
        } else{
            selectQuery.setCriteria(newCriteria);
        }
        return selectQuery;
    }
    
    public long getPreviousDay(long currentTime) {
        // 86,400,000 fits in int, so the int product is exact before it widens to long.
        long milliSecondsInDay = 24 * 60 * 60 * 1000;
        return currentTime - milliSecondsInDay;
    }
    
    public long getDaysSpanInMillis(int daysSpan) {
        // The 24L keeps the product in long; in int, 25 days would be 2,160,000,000 and overflow.
        return 24L * 60 * 60 * 1000 * (daysSpan);
    }
    
    public String GetSHA256hashFromString(String inputString) throws Exception {
        byte[] buffer = new byte[1024];
        String output = "";
        buffer = inputString.getBytes(StandardCharsets.UTF_8); 
        int length = buffer.length;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(buffer, 0, length);
            byte[] sha256sum = digest.digest();
            for (int i = 0; i < sha256sum.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving a zero-padded pair, e.g. byte 0x0a becomes "10a" and then "0a"; the full
                // result is 64 characters.
                output = output + Integer.toString((sha256sum[i] & 0xff) + 0x100, 16).substring(1);
            }
            EDRLogger.COMMON_LOGGER.log(Level.FINE, "SHA256 hash of the given string( {0} ) is:  {1}", new Object[]{inputString, output});
        } catch (Exception exp) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Got Exception in GetSHA256hashFromString(): ", exp);
            // On a digest failure the caller gets "--" instead of an exception; a null inputString
            // fails earlier, at getBytes outside the try, and does throw.
            output = "--";
        }
        return output;
    }
    
    public void removePersonalizeViewData(String viewName) {
        try {
            // Deletes the ViewConfiguration rows whose VIEWNAME matches viewName followed by "_*"
            // under LIKE; errors are logged, not thrown.
            Criteria cr = new Criteria(new Column("ViewConfiguration", "VIEWNAME"),viewName+"_*" , QueryConstants.LIKE);
            SyMUtil.getPersistenceLite().delete(cr);
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Unable to handle removePersonalizeData for the personalized view : ", ex);
        }
    }
}
