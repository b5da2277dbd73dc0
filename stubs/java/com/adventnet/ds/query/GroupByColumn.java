// Stand-in for the host's query API: a GROUP BY term (the module always passes caseSensitive false;
// values are grouped as stored).
package com.adventnet.ds.query;

public class GroupByColumn {
    final Column column;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
    }
}
