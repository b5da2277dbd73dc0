package com.me.edr.api.v1.model.config;

/**
 * One allowed folder of an exclusion, the same shape as a command line: JSON keys "value" and
 * "iscustomToken".
 */
public class EDRExclusionAllowedPathBean extends EDRExclusionCommandLineBean {
}
