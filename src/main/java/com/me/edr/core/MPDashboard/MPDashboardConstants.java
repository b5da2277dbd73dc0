/*
 * Holds dashboard table names, count keys and numeric status codes. The codes overlap across
 * groups, such as OPEN and ISOLATION_INPROGRESS both being 1, so a value only has meaning
 * alongside the field it is compared with.
 */
package com.me.edr.core.MPDashboard;

public class MPDashboardConstants {
	
    public static final String COMPONENTS_COUNT = "components_count";
    public static final String CUSTOMER_ID = "customerID";
    public static final Integer COMPONENT_YET_TO_ENABLE = 50;
    public static final String CUSTOM_SEVERITY_BASED_TABLE = "CustomSeverityBasedTable"; 
    public static final String CUSTOM_ALERTS_COUNT_TABLE = "CustomAlertsCountTable";
    public static final String CUSTOM_INCIDENTS_COUNT_TABLE = "CustomIncidentsCountTable";
    public static final String CUSTOM_COMPONENTS_COUNT_TABLE = "CustomComponentsCountTable";
    public static final int FALSE_POSITIVE = 2;
    public static final int OPEN = 1;
    public static final Integer COMPONENT_ACTIVE = 1;
	public static final Integer ISOLATION_INPROGRESS = 1;
	public static final Integer ISOLATION_FAILED = 2;
	public static final Integer ISOLATION_SUCCESS = 3;
	public static final Integer DE_ISOLATION_IN_PROGRESS = 4;
	public static final Integer DE_ISOLATION_FAILED = 5;
}
