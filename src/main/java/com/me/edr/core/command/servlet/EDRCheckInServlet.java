/*
 * Handles agent check-in POSTs by logging the request and checking that its ComponentId is within
 * the caller's scope with validateUVH. A request that passes goes to EDRCommandHandler with the
 * customer id, and its reply becomes the response. A rejected request gets a locally built failure
 * JSON instead. Both outcomes are logged and written back as a JSON body.
 */
package com.me.edr.core.command.servlet;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.edr.core.servlet.EDRServletRequest;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EDRCheckInServlet extends HttpServlet {
	@Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        EDRServletRequest servletRequest = new EDRServletRequest(request);
        EDRLogger.CHECK_IN_LOGGER.log(
                Level.INFO,
                "EDR Component Registration request - Checkin Servlet: {0}",
                new Object[]{servletRequest.requestData}
                               );
		JSONObject responseJSON;
		// optLong yields 0 when ComponentId is missing or not numeric, so such a request is
		// validated as component 0 rather than failing here.
		if(EDRApiFactoryProvider.getEDRUtilAPI().validateUVH(Collections.singletonList(servletRequest.requestData.optLong("ComponentId")))){
            responseJSON = EDRCommandHandler.getInstance()
            		.processCommand(servletRequest.requestData, servletRequest.getCustomerId());
		}else {
			responseJSON = new JSONObject();
			// optString gives an empty MessageType when it is absent, so a rejected request without
			// it still gets this failure reply.
			responseJSON.put("MessageType", servletRequest.requestData.optString("MessageType"));
			responseJSON.put("Status", "failed");
			responseJSON.put("MessageResponse", "The ComponentId is out of the user scope");
		} 
        
        EDRLogger.CHECK_IN_LOGGER.log(
                Level.INFO,
                "EDR Component Registration response: {0}",
                new Object[]{responseJSON}
                               );
        // This runs before getWriter() writes anything, so whatever it sets on the response is in
        // place before the body starts.
        SYMClientUtil.writeJsonFormattedResponse(response);
        response.getWriter().write(responseJSON.toString());

    }
}
