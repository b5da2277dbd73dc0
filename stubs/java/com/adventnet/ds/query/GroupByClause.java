// Stand-in for the host's query API: the GROUP BY list (Column or GroupByColumn items).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    final List<Column> columns = new ArrayList<>();

    public GroupByClause(List<?> groupByColumns) {
        for (Object item : groupByColumns) {
            columns.add(item instanceof GroupByColumn ? ((GroupByColumn) item).column : (Column) item);
        }
    }
}
