// Stand-in for the host's table state: the column and order the user sorted the table by.
package com.adventnet.client.components.table;

public class TableViewState {

    private final String sortBy;
    private final Boolean sortOrder;

    public TableViewState(String sortBy, Boolean sortOrder) {
        this.sortBy = sortBy;
        this.sortOrder = sortOrder;
    }

    public String getSortBy() {
        return sortBy;
    }

    /** True sorts ascending. */
    public Boolean getSortOrder() {
        return sortOrder;
    }
}
