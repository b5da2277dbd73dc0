package com.me.edr.api.v1.model;

/**
 * A label and value pair of a filter option list.
 */
public class EDRLazyLoadObjectArray {
    String label;
    /**
     * An int, so a value never set is written as 0, not null or absent.
     */
    int value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
