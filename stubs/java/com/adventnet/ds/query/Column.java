// Stand-in for the host's query API: a table column, or an aggregate / cast over one.
package com.adventnet.ds.query;

import java.sql.JDBCType;
import java.util.Locale;

public class Column {
    final String table;
    final String name;
    String alias;
    /** COUNT, SUM, MAX, MIN or AVG over {@link #argument}; null for a plain column. */
    String function;
    Column argument;
    boolean distinct;
    /** SQL type from setType/setDataType: the value is CAST to it. */
    String castType;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.table = tableAlias;
        this.name = columnName;
        this.alias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public Column count() {
        return aggregate("COUNT");
    }

    public Column summation() {
        return aggregate("SUM");
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public Column minimum() {
        return aggregate("MIN");
    }

    public Column average() {
        return aggregate("AVG");
    }

    /** Alone in a select list it makes the query SELECT DISTINCT; under count() it counts distinct values. */
    public Column distinct() {
        Column copy = new Column(table, name, alias);
        copy.distinct = true;
        return copy;
    }

    public String getColumnAlias() {
        return alias;
    }

    public void setColumnAlias(String columnAlias) {
        this.alias = columnAlias;
    }

    public void setType(int sqlType) {
        this.castType = JDBCType.valueOf(sqlType).getName();
    }

    public void setDataType(String dataType) {
        this.castType = JDBCType.valueOf(dataType.toUpperCase(Locale.ROOT)).getName();
    }

    private Column aggregate(String sqlFunction) {
        Column result = new Column(null, null);
        result.function = sqlFunction;
        result.argument = this;
        return result;
    }

    @Override
    public String toString() {
        return function != null ? function + "(" + argument + ")" : table + "." + name;
    }
}
