// Stand-in for the host's query API: an equi-join between two tables (1 = LEFT, 2 = INNER).
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final Table base;
    final Table referenced;
    final String[] baseColumns;
    final String[] referencedColumns;
    final int type;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int type) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, type);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int type) {
        if (baseColumns.length != referencedColumns.length || (type != LEFT_JOIN && type != INNER_JOIN)) {
            throw new IllegalArgumentException("bad join " + baseTable + " -> " + referencedTable);
        }
        this.base = baseTable;
        this.referenced = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.type = type;
    }
}
