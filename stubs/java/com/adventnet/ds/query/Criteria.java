// Stand-in for the host's query API: a comparison (column, value, comparator) or an AND/OR of two criteria.
// The value may be null (IS NULL / IS NOT NULL), an array or collection (IN / NOT IN) or a Column.
package com.adventnet.ds.query;

public class Criteria {
    final Column column;
    final Object value;
    final int comparator;
    final boolean caseSensitive;
    final Criteria left;
    final Criteria right;
    final boolean and;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.and = false;
    }

    private Criteria(Criteria left, Criteria right, boolean and) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.and = and;
    }

    /** A null operand leaves this criteria as it is. */
    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, other, false);
    }

    @Override
    public String toString() {
        return left != null ? "(" + left + (and ? " AND " : " OR ") + right + ")" : column + " <" + comparator + "> " + value;
    }
}
