// Stand-in for the host's query API: a table named in a query (names match case-insensitively).
package com.adventnet.ds.query;

import java.util.Locale;

public class Table {
    final String name;

    public Table(String tableName) {
        this.name = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Table && ((Table) other).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toUpperCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
