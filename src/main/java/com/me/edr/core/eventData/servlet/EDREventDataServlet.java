/*
 * Handles each POST by wrapping the request in an EDRServletRequest, passing it to a new
 * EDREventDataHandler and writing the handler's JSON result as the response body.
 */
package com.me.edr.core.eventData.servlet;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.eventData.handler.EDREventDataHandler;
import com.me.edr.core.servlet.EDRServletRequest;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Accepts the agent's event data over POST and answers the handler's status.
 */
public class EDREventDataServlet extends HttpServlet {
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		EDRServletRequest edrRequest = new EDRServletRequest(request);
		SYMClientUtil.writeJsonFormattedResponse(response);
		// A new handler per request means no handler state is shared between concurrent requests.
		response.getWriter().write(new EDREventDataHandler().processEventDataMessage(edrRequest).toString());
	}
}
