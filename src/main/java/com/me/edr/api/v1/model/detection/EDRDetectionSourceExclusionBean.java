/*
 * Holds four exclusion counts, one per detection source, each set and read independently.
 */
package com.me.edr.api.v1.model.detection;

/**
 * Exclusion counts per detection source (0 all, 1 ransomware, 2 behaviour, 3 Microsoft
 * connector). Counts are ints, so a source with no exclusions reads 0.
 */
public class EDRDetectionSourceExclusionBean {
    /**
     * No total is kept here, unlike EDRExclusionStatusBean, so a sum over the four sources is left
     * to the caller.
     */
    int excludeForAllCount;
    int excludeForRansomwareCount;
    int excludeForBehaviorCount;
    int excludeForMcCount;

    public int getExcludeForAllCount() {
        return excludeForAllCount;
    }

    /**
     * Any int is accepted, negative values included; no range check is made by this or the other
     * setters.
     */
    public void setExcludeForAllCount(int excludeForAllCount) {
        this.excludeForAllCount = excludeForAllCount;
    }

    public int getExcludeForRansomwareCount() {
        return excludeForRansomwareCount;
    }

    public void setExcludeForRansomwareCount(int excludeForRansomwareCount) {
        this.excludeForRansomwareCount = excludeForRansomwareCount;
    }

    public int getExcludeForBehaviorCount() {
        return excludeForBehaviorCount;
    }

    public void setExcludeForBehaviorCount(int excludeForBehaviorCount) {
        this.excludeForBehaviorCount = excludeForBehaviorCount;
    }

    public int getExcludeForMcCount() {
        return excludeForMcCount;
    }

    public void setExcludeForMcCount(int excludeForMcCount) {
        this.excludeForMcCount = excludeForMcCount;
    }
}
