// Stand-in for the host's query API: a sub-query used as a table under an alias.
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    final SelectQuery query;

    public DerivedTable(String alias, SelectQuery query) {
        super(alias);
        this.query = query;
    }
}
