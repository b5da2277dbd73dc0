// Stand-in for the host's query API: LIMIT/OFFSET. The host's start index is 1-based, and 0 also
// means the first row, which is how every caller here uses it.
package com.adventnet.ds.query;

public class Range {
    final int start;
    final int count;

    public Range(int startIndex, int numberOfObjects) {
        this.start = startIndex;
        this.count = numberOfObjects;
    }
}
