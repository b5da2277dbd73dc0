/*
 * Serves a map from agent behaviour id to behaviour id, both as strings, from the org cache entry
 * keyed by EDRConstant.EDR_IOA_ID, and fills that entry from the EDRIOA table on a miss.
 * getIOABehaviourIdMapFromCache is the read path, updateEDRIoaCache reloads from the database and
 * overwrites the cache entry, and getIOABehaviourIdMap only runs the query.
 */
package com.me.edr.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.cache.MapCacheInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class EDRCacheUtil {
    private static EDRCacheUtil instance = null;

    public static EDRCacheUtil getInstance() {
        if(instance == null){
            instance = new EDRCacheUtil();
        }
        return instance;
    }
    /**
     * Any failure in the cache lookup or the reload is logged, and an empty map is returned
     * without being cached, so the next call tries again.
     */
    public  Map<String,String> getIOABehaviourIdMapFromCache() {
        try{
            Map<String,String> ioaMap=(Map)((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key(EDRConstant.EDR_IOA_ID)).get();
            if(ioaMap==null){
                ioaMap= updateEDRIoaCache();
            }
            return ioaMap;
        }catch(Exception e){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE,"Exception while loading the EDRIOA details into cache",e);
        }
        return new HashMap<>();
    }
    
    /**
     * Each EDRIOA row maps AGENT_BEHAVIOUR_ID to BEHAVIOUR_ID, e.g. 12 and 5 become "12" -> "5";
     * if two rows share an agent id, the row read later wins.
     */
    public  HashMap<String, String> getIOABehaviourIdMap() throws DataAccessException {
        HashMap<String, String> edrIoaMap = new HashMap<>();
        SelectQuery edrIoaSQ = new SelectQueryImpl(new Table("EDRIOA"));
        edrIoaSQ.addSelectColumn(new Column("EDRIOA", "BEHAVIOUR_ID"));
        edrIoaSQ.addSelectColumn(new Column("EDRIOA", "AGENT_BEHAVIOUR_ID"));
        DataObject edrIoaDO = SyMUtil.getPersistence().get(edrIoaSQ);
        Iterator edrIoaItr = edrIoaDO.getRows("EDRIOA");
        while(edrIoaItr.hasNext()){
            Row edrIoaRow = (Row) edrIoaItr.next();
            edrIoaMap.put(String.valueOf(edrIoaRow.getLong("AGENT_BEHAVIOUR_ID")),String.valueOf(edrIoaRow.getLong("BEHAVIOUR_ID")));
        }
        return edrIoaMap;
    }

    public  Map<String,String> updateEDRIoaCache() throws DataAccessException {
        Map<String, String> ioaMap = getIOABehaviourIdMap();
        ((MapCacheInterface)CacheAccess.getMapImpl().OrgCache.key(EDRConstant.EDR_IOA_ID)).set(ioaMap);
        return ioaMap;
    }

}
