// Stand-in for the host's query API: the UpdateQuery the module builds; run by Persistence.update(UpdateQuery).
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();
    Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.table = tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        values.put(columnName, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
}
