/*
 * Wraps an HttpServletRequest by copying what later code needs when the object is built: the body
 * parsed as a JSON object, the CustomerId and ResourceID parameters, the servlet path, content
 * type, a normalized request URI and the web application's real filesystem root. All the work
 * happens in the constructor, and no field keeps the wrapped request.
 */
package com.me.edr.core.servlet;

import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.util.EDRLogger;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class EDRServletRequest {
    
    private HashMap<String, String> requestParams;
    private HashMap<String, String> headerParams;
    public JSONObject requestData;
    public String servletPath;
    public String contentType;
    public String requestURI;
    public String contextPath;
    
    public EDRServletRequest(HttpServletRequest request) {
        
        setRequestData(request);
        setRequestParams(request);
        setServletPath(request);
        setContentType(request);
        setRequestURI(request);
        setContextPath(request);
    }
    
    /**
     * Reads the body in 500-char chunks, appending only the count each read returns, until read
     * gives -1, then parses the whole text as one JSON object; only IOException is caught, and on
     * a read failure requestData stays null.
     */
    private void setRequestData(HttpServletRequest request) {
        Reader reader = null;
        try {
            int read = 0;
            char[] chBuf = new char[500];
            StringBuilder strBuilder = new StringBuilder();
            reader = new SYMClientUtil().getProperEncodedReader(request, reader);
            while((read = reader.read(chBuf)) > -1) {
                strBuilder.append(chBuf,0,read);
            }
            requestData = new JSONObject(strBuilder.toString());
        } catch (IOException e) {
           EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, " Exception in setting request ", e);
        }
    }
    
    private void setRequestParams(HttpServletRequest request) {
        requestParams = new HashMap<>();
        requestParams.put("CustomerId", request.getParameter("CustomerId"));
        requestParams.put("ResourceID", request.getParameter("ResourceID"));
    }
    
    private void setServletPath(HttpServletRequest request) {
        servletPath = request.getServletPath();
    }
    
    /**
     * Long.parseLong throws NumberFormatException when the parameter was absent (null) or not a
     * number, e.g. "12a", while "1005" gives 1005L.
     */
    public Long getCustomerId(){
        if(requestParams != null) {
            String custStr = requestParams.get("CustomerId");
            return Long.parseLong(custStr);
        }
        return  null;
    }
    
    public Long getResourceId(){
        if(requestParams != null) {
            String resId = requestParams.get("ResourceID");
            return Long.parseLong(resId);
        }
        return null;
    }
    
    private void setContentType(HttpServletRequest request) {
        contentType = request.getContentType();
    }
    
    private void setRequestURI(HttpServletRequest request) {
        requestURI = SecurityUtil.getNormalizedRequestURI(request);
    }
    
    /**
     * getRealPath("") yields the filesystem directory that the web application root maps to, not
     * the URL context path, and it can be null when the container can't translate it.
     */
    private void setContextPath(HttpServletRequest request) {
        contextPath = request.getServletContext().getRealPath("");
    }
}
