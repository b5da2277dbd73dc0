// Stand-in for the host's persistence API: a DataObject as JSON, {"<table lower case>": [{"<column lower case>": value}]}.
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

public class Do2JsonConverter {
    private Do2JsonConverter() {
    }

    public static JSONObject getJsonObject(DataObject dataObject) throws DataAccessException {
        JSONObject json = new JSONObject();
        for (String table : ((WritableDataObject) dataObject).getTableNames()) {
            JSONArray rows = new JSONArray();
            for (Iterator<Row> it = dataObject.getRows(table); it.hasNext(); ) {
                Row row = it.next();
                JSONObject rowJson = new JSONObject();
                for (String column : row.getColumns()) {
                    Object value = row.get(column);
                    rowJson.put(column.toLowerCase(Locale.ROOT), value == null ? JSONObject.NULL : value);
                }
                rows.put(rowJson);
            }
            json.put(table.toLowerCase(Locale.ROOT), rows);
        }
        return json;
    }
}
