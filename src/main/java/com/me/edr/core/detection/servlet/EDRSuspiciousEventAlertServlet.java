/*
 * Accepts suspicious-event alert posts by queuing the wrapped request under the
 * SuspiciousEventAlert name and then replying.
 */
package com.me.edr.core.detection.servlet;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.queue.EDRQueueProcessor;
import com.me.edr.core.servlet.EDRServletRequest;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EDRSuspiciousEventAlertServlet extends HttpServlet {

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		EDRServletRequest edrRequest = new EDRServletRequest(request);
		EDRQueueProcessor.addToQueue(edrRequest, "SuspiciousEventAlert");
		SYMClientUtil.writeJsonFormattedResponse(response);
		// The reply body is always {}, an empty JSON object, whatever the request held.
		response.getWriter().write(new JSONObject().toString());
	}
}
