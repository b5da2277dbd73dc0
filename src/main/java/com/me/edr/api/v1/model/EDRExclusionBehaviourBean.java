package com.me.edr.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One behaviour rule offered for exclusion: id is the agent behaviour id as text ("0" for the
 * "ALL" entry, which has no description).
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EDRExclusionBehaviourBean {
    /**
     * Text even though the agent id is a number; the "ALL" entry uses "0".
     */
    String id;
    String label;
    /**
     * Left null for the "ALL" entry, and NON_NULL then leaves the key out of the JSON.
     */
    String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
