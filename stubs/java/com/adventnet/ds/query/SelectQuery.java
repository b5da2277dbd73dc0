// Stand-in for the host's query API: a SELECT built from tables, joins, criteria, grouping, sorting and a range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    void setGroupByClause(GroupByClause groupByClause);

    void setRange(Range range);

    /** The base table and every joined table (DerivedTable included), in join order. */
    List<Table> getTableList();

    Object clone();
}
