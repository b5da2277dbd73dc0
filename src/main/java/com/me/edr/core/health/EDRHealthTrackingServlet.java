/*
 * Accepts health tracking POSTs: the request is wrapped in an EDRServletRequest and queued under
 * "HealthTracking". The reply is an empty JSON object sent without waiting for the queued work.
 */
package com.me.edr.core.health;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.queue.EDRQueueProcessor;
import com.me.edr.core.servlet.EDRServletRequest;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EDRHealthTrackingServlet extends HttpServlet {
    @Override
    public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
        {
            EDRServletRequest servletRequest = new EDRServletRequest(httpServletRequest);
            // Queuing comes first, so an unchecked exception here stops the method before any
            // reply is written.
            EDRQueueProcessor.addToQueue(servletRequest, "HealthTracking");
            SYMClientUtil.writeJsonFormattedResponse(httpServletResponse);
            // The body is always "{}", whatever the queued request later produces.
            httpServletResponse.getWriter().write(new JSONObject().toString());
        }
    }
}
