/*
 * Carries one exclusion entry between JSON and Java through Jackson, skipping unknown input keys
 * and leaving null fields out of the output. Numeric codes and the behaviour ID list are read as
 * numbers but written back as strings by annotated getters. The plain getters and setters give
 * Java callers the typed values.
 */
package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EDRExclusionBean {
	String pe_internal_name;
	String exclusion_value;
	String exclusion_name;
	/**
	 * This is boxed so it can stay null and be dropped from output, while the int and long fields
	 * below default to 0 and always appear.
	 */
	Long incident_id;
	int exclusion_type;
	int detection_source;
	/**
	 * Read from the behaviour_id key as integers; the output for that key comes from
	 * getBehaviourIDListString instead.
	 */
	@JsonProperty("behaviour_id")
	List<Integer> behaviourIDList;
	long last_modified_by;
	@JsonProperty("allowed_path")
	List<EDRExclusionAllowedPathBean> allowed_path;
	List<EDRExclusionCommandLineBean> command_line;

	public List<Integer> getBehaviourIDList() {
		return behaviourIDList;
	}

	public void setBehaviourIDList(List<Integer> behaviourIDList) {
		this.behaviourIDList = behaviourIDList;
	}

	/**
	 * Writes behaviour IDs as strings, so [3, 17] becomes ["3","17"]. A null or empty list yields
	 * null, which NON_NULL then omits, so no empty array is written.
	 */
	@JsonGetter("behaviour_id")
	public List<String> getBehaviourIDListString() {
		List<String> behaviourIDListString = new ArrayList<String>();
		if(behaviourIDList != null) {
			for(Integer id: behaviourIDList) {
				behaviourIDListString.add(id.toString());
			}
		}
		return behaviourIDListString.isEmpty() ? null : behaviourIDListString;
	}

	public int getDetection_source() {
		return detection_source;
	}
	/**
	 * Supplies the output form of detection_source, so 4 is written as "4". exclusion_type and
	 * last_modified_by follow the same pattern below.
	 */
	@JsonProperty("detection_source")
	public String getDetection_sourceAsString() {
		return String.valueOf(this.detection_source);
	}
	public void setDetection_source(int detection_source) {
		this.detection_source = detection_source;
	}
	public int getExclusion_type() {
		return exclusion_type;
	}
	@JsonProperty("exclusion_type")
	public String getExclusion_typeAsString() {
		return String.valueOf(this.exclusion_type);
	}
	public void setExclusion_type(int exclusion_type) {
		this.exclusion_type = exclusion_type;
	}
	public String getExclusion_value() {
		return exclusion_value;
	}
	public void setExclusion_value(String exclusion_value) {
		this.exclusion_value = exclusion_value;
	}

	public String getPe_internal_name() {
		return pe_internal_name;
	}
	public void setPe_internal_name(String pe_internal_name) {
		this.pe_internal_name = pe_internal_name;
	}
	public List<EDRExclusionAllowedPathBean> getAllowed_path() {
		return allowed_path;
	}
	public void setAllowed_path(List<EDRExclusionAllowedPathBean> allowed_path) {
		this.allowed_path = allowed_path;
	}
	public long getLast_modified_by() {
		return last_modified_by;
	}
	@JsonProperty("last_modified_by")
	public String getLast_modified_byAsString() {
		return String.valueOf(this.last_modified_by);
	}
	public void setLast_modified_by(long last_modified_by) {
		this.last_modified_by = last_modified_by;
	}

	public Long getIncident_id() {
		return incident_id;
	}

	public void setIncident_id(Long incident_id) {
		this.incident_id = incident_id;
	}

	public String getExclusion_name() {
		return exclusion_name;
	}

	public void setExclusion_name(String exclusion_name) {
		this.exclusion_name = exclusion_name;
	}

	public List<EDRExclusionCommandLineBean> getCommand_line() {
		return command_line;
	}

	public void setCommand_line(List<EDRExclusionCommandLineBean> command_line) {
		this.command_line = command_line;
	}

}
