package com.me.edr.core.agenttoken.bean;

/**
 * A component's EDRServerToken row: the initial vector of its hash chain, the current hash count
 * and the largest count issued. The counts are ints, so an absent row reads 0.
 */
public class EDRServerTokenBean {
    /**
     * Null until set; unlike the two int counts, an unset vector has no default.
     */
    String initialVector;
    int hashCount;
    /**
     * Stays 0 when the bean is never filled from a row, like hashCount.
     */
    int maxHashCount;

    public String getInitialVector() {
        return initialVector;
    }

    public void setInitialVector(String initialVector) {
        this.initialVector = initialVector;
    }

    public int getHashCount() {
        return hashCount;
    }

    public void setHashCount(int hashCount) {
        this.hashCount = hashCount;
    }

    public int getMaxHashCount() {
        return maxHashCount;
    }

    public void setMaxHashCount(int maxHashCount) {
        this.maxHashCount = maxHashCount;
    }
}
