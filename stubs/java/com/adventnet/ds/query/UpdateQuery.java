// Stand-in for the host's query API: UPDATE table SET ... WHERE criteria.
package com.adventnet.ds.query;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);
}
