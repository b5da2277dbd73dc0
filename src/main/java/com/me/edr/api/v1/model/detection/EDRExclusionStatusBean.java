/*
 * Holds exclusion counts per type and a total, each set and read separately with no checks.
 */
package com.me.edr.api.v1.model.detection;

/**
 * Exclusion counts per exclusion type (1 signer, 2 SHA, 3 exe path, 4 glob) and their total.
 * Counts are ints, so a type with no exclusions reads 0.
 */
public class EDRExclusionStatusBean {
    int exclusionSignerCount;
    int exclusionSHACount;
    int exclusionEXEPathCount;
    int exclusionGlobCount;
    /**
     * The total is stored, not computed: after setting counts 2, 1, 0 and 3 it still reads 0 until
     * setExclusionTotalCount(6) is called, and nothing checks that it matches the sum.
     */
    int exclusionTotalCount;

    public int getExclusionSignerCount() {
        return exclusionSignerCount;
    }

    public void setExclusionSignerCount(int exclusionSignerCount) {
        this.exclusionSignerCount = exclusionSignerCount;
    }

    public int getExclusionSHACount() {
        return exclusionSHACount;
    }

    public void setExclusionSHACount(int exclusionSHACount) {
        this.exclusionSHACount = exclusionSHACount;
    }

    public int getExclusionEXEPathCount() {
        return exclusionEXEPathCount;
    }

    public void setExclusionEXEPathCount(int exclusionEXEPathCount) {
        this.exclusionEXEPathCount = exclusionEXEPathCount;
    }

    public int getExclusionGlobCount() {
        return exclusionGlobCount;
    }

    public void setExclusionGlobCount(int exclusionGlobCount) {
        this.exclusionGlobCount = exclusionGlobCount;
    }

    public int getExclusionTotalCount() {
        return exclusionTotalCount;
    }

    /**
     * Accepts any int; a value that differs from the sum of the four counts is kept as given.
     */
    public void setExclusionTotalCount(int exclusionTotalCount) {
        this.exclusionTotalCount = exclusionTotalCount;
    }
}
