package com.me.edr.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the add-on enable request: enable is 1 (all computers), 2 (selected computers and
 * custom groups) or 0 (disable, with an optional reason). Both lists start empty, so a request
 * that sends only one of them still reads an empty list for the other.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EDRAddonBean {
    /**
     * An int, so a body without "enable" reads 0, which is the disable case.
     */
    int enable;
    List<String> computersList = new ArrayList<>();
    List<String> cgList = new ArrayList<>();
    String reason;

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public List<String> getComputersList() {
        return computersList;
    }

    /**
     * A JSON null replaces the starting empty list with null, so readers must still check for
     * null.
     */
    public void setComputersList(List<String> computersList) {
        this.computersList = computersList;
    }

    public List<String> getCgList() {
        return cgList;
    }

    public void setCgList(List<String> cgList) {
        this.cgList = cgList;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
