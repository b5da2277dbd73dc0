package com.me.edr.core.detectioncollector;

import java.util.List;

import org.json.JSONObject;

public interface EDRDetectionCollectorInterface {
	
	String getMETrackID() throws Exception;
	JSONObject getEnvSpecificData() throws Exception;
	/**
	 * Posts one numbered batch of records to the given form and reports whether the post succeeded.
	 */
	boolean postDataToExternalService(List<JSONObject> detectionList, int batch, String formName) throws Exception;

}
