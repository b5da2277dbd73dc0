/*
 * Carries paging input for an alert query: a range index, a page size and a component id, all
 * boxed and public, so each may be null.
 */
package com.me.edr.api.v1.model;

public class AlertPaginationBean {
    public Integer limit;
    public Integer rangeIndex;
    public Long componentId;

    public AlertPaginationBean() {
    }

    /**
     * Arguments run range index, limit, component id, which is not the field order, so positional
     * callers must follow this order.
     */
    public AlertPaginationBean(Integer rangeIndex, Integer limit, Long componentId) {
        this.limit = limit;
        this.rangeIndex = rangeIndex;
        this.componentId = componentId;
    }

    public Long getComponentId() {
        return componentId;
    }

    public void setComponentId(Long componentId) {
        this.componentId = componentId;
    }

    public Integer getLimit() {
        return limit;
    }

    /**
     * Takes a primitive int, so a null Integer argument fails on unboxing; null is reachable only
     * through the constructor or the public field.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Integer getRangeIndex() {
        return rangeIndex;
    }

    public void setRangeIndex(int rangeIndex) {
        this.rangeIndex = rangeIndex;
    }

}
