/*
 * Groups four option lists for the resource filters; each list holds label and int value pairs and
 * is replaced whole through its setter.
 */
package com.me.edr.api.v1.model;

import java.util.List;

/**
 * Filter options for the add-on resource lists: domains, remote offices, OS names and custom
 * group categories.
 */
public class EDRResFilterBean {
    /**
     * All four lists start null, unlike the pre-filled lists of EDRAddonBean, so the getter of an
     * unfilled group returns null, not an empty list; setters keep the caller's list, so later
     * edits to it show here.
     */
    List<EDRLazyLoadObjectArray> domains;
    List<EDRLazyLoadObjectArray> remoteOffice;
    List<EDRLazyLoadObjectArray> osName;
    List<EDRLazyLoadObjectArray> groupCategory;

    public List<EDRLazyLoadObjectArray> getDomains() {
        return domains;
    }

    public void setDomains(List<EDRLazyLoadObjectArray> domains) {
        this.domains = domains;
    }

    public List<EDRLazyLoadObjectArray> getRemoteOffice() {
        return remoteOffice;
    }

    public void setRemoteOffice(List<EDRLazyLoadObjectArray> remoteOffice) {
        this.remoteOffice = remoteOffice;
    }

    public List<EDRLazyLoadObjectArray> getOsName() {
        return osName;
    }

    public void setOsName(List<EDRLazyLoadObjectArray> osName) {
        this.osName = osName;
    }

    public List<EDRLazyLoadObjectArray> getGroupCategory() {
        return groupCategory;
    }

    public void setGroupCategory(List<EDRLazyLoadObjectArray> groupCategory) {
        this.groupCategory = groupCategory;
    }
}
