package com.me.edr.core.detectioncollector;

import java.util.List;

import org.json.JSONObject;

public interface EDRDetectionCollectorInterface {
	
	String getMETrackID() throws Exception;
	JSONObject getEnvSpecificData() throws Exception;
	/**
	 * Posts a batch of detections for the given alert type and reports whether the post succeeded.
	 */
	boolean postDataToExternalService(List<JSONObject> detectionList, int alertType, String iPtype) throws Exception;

}
