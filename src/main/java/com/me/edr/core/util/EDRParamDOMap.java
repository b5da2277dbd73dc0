/*
 * Pairs a DataObject with a params map, so updateParamsDataObj can return both the updated rows
 * and the names still left to insert.
 */
package com.me.edr.core.util;

import com.adventnet.persistence.DataObject;

import java.util.Map;

class EDRParamDOMap{
    
    DataObject dataObject;
    Map<String, String> paramsMap;

    public EDRParamDOMap(DataObject dataObject, Map<String, String> paramsMap) {
        this.dataObject = dataObject;
        this.paramsMap = paramsMap;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public Map getParamsMap() {
        return paramsMap;
    }

}
