// Stand-in for the host's query API: comparator values, matching the literals the module writes.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    /** SQL LIKE; '*' in the value is the wildcard. */
    int LIKE = 2;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    /** The value found anywhere in the column's text. */
    int CONTAINS = 12;
}
