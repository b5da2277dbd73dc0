/*
 * Supplies dashboard chart data keyed by graph name. Chart properties and column entries for
 * "agent_version_status" are built here, with localized title and axis labels and per-version
 * counts. Other names for those two methods go to the parent GraphDataProducer. getGraphValues
 * maps five other graph names to counting methods on the MPDashboardUtil singleton, and two of
 * those counts are filtered by the "customerID" parameter.
 */
package com.me.edr.webclient.dashboard;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.edr.core.MPDashboard.MPDashboardUtil;

import java.util.HashMap;
import java.util.LinkedList;

public class MPGraphDataProducerImpl extends GraphDataProducer{
	@Override
	public HashMap<String, String> getChartProps(String graphName, HashMap parameterMap)
			throws Exception {
		HashMap<String, String> chartProps = null;
		// Matching is case-insensitive, so "Agent_Version_Status" also matches; a null graphName
		// throws NullPointerException here.
		if (graphName.equalsIgnoreCase("agent_version_status")) {
			chartProps = new HashMap<>();
			chartProps.put("title", I18N.getMsg("edr.dashboard.agent_version_status"));
			chartProps.put("xaxislabel", I18N.getMsg("edr.dashboard.version"));
			chartProps.put("yaxislabel",
					I18N.getMsg("edr.dashboard.no_of_devices"));
		}
		else {
			chartProps = super.getChartProps(graphName, parameterMap);
		}
		return chartProps;
	}

	/**
	 * Unknown names return the empty map created here rather than null. Each known name passes
	 * that empty map to a util method and uses whatever map comes back.
	 */
	public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
		HashMap<String, Long> graphValues = new HashMap<String, Long>();
		if(graphName.equalsIgnoreCase("threats_by_detection_engines")){
			graphValues = MPDashboardUtil.getInstance().getIncidentsCountBasedOnDetectionSource(graphValues);	
		}else if(graphName.equalsIgnoreCase("endpoints_protection_status")){
			// parameterMap must hold "customerID". A missing key throws NullPointerException and a
			// non-numeric value throws NumberFormatException, and either one propagates to the
			// caller.
			graphValues = MPDashboardUtil.getInstance().getComponentCountBasedOnStatus(graphValues, Long.parseLong(parameterMap.get("customerID").toString()));	
		}else if(graphName.equalsIgnoreCase("agent_performance_distribution")){
			graphValues = MPDashboardUtil.getInstance().getComponentsCountBasedOnHealth(graphValues);
		}else if(graphName.equalsIgnoreCase("protection_coverage")){
			graphValues = MPDashboardUtil.getInstance().getDevicesCount(graphValues,Long.parseLong(parameterMap.get("customerID").toString()));
		}else if(graphName.equalsIgnoreCase("threats_by_status")){
			graphValues = MPDashboardUtil.getInstance().getCountBasedOnThreatStatus(graphValues);	
		}
		return graphValues;
	}

	@Override
	public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
		// The empty list is the result only until one of the branches replaces it.
		LinkedList<GraphEntry> graphEntries = new LinkedList<GraphEntry>();
		if(graphName.equalsIgnoreCase("agent_version_status")){
			graphEntries = MPDashboardUtil.getInstance().getComponentsCountBasedOnVersion();
		} 
		  else {
			 graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap); 
		}
		return graphEntries;
    }


}
