// Stand-in for the host's query API: the SelectQuery the module builds; Sql turns it into H2 SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Cloneable {
    final Table base;
    List<Column> columns = new ArrayList<>();
    List<Join> joins = new ArrayList<>();
    List<SortColumn> sortColumns = new ArrayList<>();
    Criteria criteria;
    GroupByClause groupBy;
    Range range;

    public SelectQueryImpl(Table baseTable) {
        this.base = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public void addSelectColumns(List<Column> selectColumns) {
        columns.addAll(selectColumns);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List<SortColumn> sorts) {
        sortColumns.addAll(sorts);
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupBy = groupByClause;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(base);
        for (Join join : joins) {
            for (Table table : new Table[] {join.base, join.referenced}) {
                if (!tables.contains(table)) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    /** Copies the lists, so changing the copy leaves this query as it is. */
    @Override
    public Object clone() {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.columns = new ArrayList<>(columns);
            copy.joins = new ArrayList<>(joins);
            copy.sortColumns = new ArrayList<>(sortColumns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
