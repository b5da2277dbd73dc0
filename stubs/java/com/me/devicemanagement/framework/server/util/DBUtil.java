// Stand-in for the host's DB utility: counts and column-value lists over the persistence stand-in.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {
    private DBUtil() {
    }

    /** The first value of the query's first row (the count it selects), 0 when there is no row. */
    public static int getRecordCount(SelectQuery query) throws QueryConstructionException, SQLException {
        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(query);
        Object value = dataSet.next() ? dataSet.getValue(1) : null;
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** COUNT(table.column) over the rows matching the criteria (all rows when it is null). */
    public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws QueryConstructionException, SQLException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, columnName).count());
        query.setCriteria(criteria);
        return getRecordCount(query);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getColumnValuesAsList(Iterator<?> rows, String columnName) {
        List<T> values = new ArrayList<>();
        while (rows.hasNext()) {
            values.add((T) ((Row) rows.next()).get(columnName));
        }
        return values;
    }

    /** The distinct non-null values of table.column over the matching rows. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getDistinctColumnValue(String tableName, String columnName, Criteria criteria) throws QueryConstructionException, SQLException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, columnName).distinct());
        query.setCriteria(criteria);
        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(query);
        List<T> values = new ArrayList<>();
        while (dataSet.next()) {
            if (dataSet.getValue(1) != null) {
                values.add((T) dataSet.getValue(1));
            }
        }
        return values;
    }
}
