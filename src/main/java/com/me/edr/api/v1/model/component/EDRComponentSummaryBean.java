/*
 * Holds a component summary: six integer counts (vulnerable, not updated, unhealthy, managed,
 * unmanaged and infected) plus a yet-to-manage percentage kept as text.
 */
package com.me.edr.api.v1.model.component;

public class EDRComponentSummaryBean {

    /**
     * Package-private primitives, so each count defaults to 0 rather than null and an untouched
     * summary reads as all zeros.
     */
    int vulnerable_components_count;
    int not_updated_components_count;
    int unhealthy_components_count;
    int managed_components_count;
    int un_managed_components_count;
    int infected_components_count;
    /**
     * Stored as a String defaulting to null; its formatting is whatever the setter is given, and
     * nothing here derives it from the managed or unmanaged counts.
     */
    String yet_to_manage_components_percentage;

    /**
     * Accessor names keep the underscores, so bean-style property names come out as
     * vulnerable_components_count and so on, matching the fields.
     */
    public int getVulnerable_components_count() {
        return vulnerable_components_count;
    }

    public void setVulnerable_components_count(int vulnerable_components_count) {
        this.vulnerable_components_count = vulnerable_components_count;
    }

    public int getNot_updated_components_count() {
        return not_updated_components_count;
    }

    public void setNot_updated_components_count(int not_updated_components_count) {
        this.not_updated_components_count = not_updated_components_count;
    }

    public int getUnhealthy_components_count() {
        return unhealthy_components_count;
    }

    public void setUnhealthy_components_count(int unhealthy_components_count) {
        this.unhealthy_components_count = unhealthy_components_count;
    }

    public int getManaged_components_count() {
        return managed_components_count;
    }

    public void setManaged_components_count(int managed_components_count) {
        this.managed_components_count = managed_components_count;
    }

    public int getUn_managed_components_count() {
        return un_managed_components_count;
    }

    public void setUn_managed_components_count(int un_managed_components_count) {
        this.un_managed_components_count = un_managed_components_count;
    }

    public int getInfected_components_count() {
        return infected_components_count;
    }

    public void setInfected_components_count(int infected_components_count) {
        this.infected_components_count = infected_components_count;
    }

    public String getYet_to_manage_components_percentage() {
        return yet_to_manage_components_percentage;
    }

    public void setYet_to_manage_components_percentage(String yet_to_manage_components_percentage) {
        this.yet_to_manage_components_percentage = yet_to_manage_components_percentage;
    }


}
