// Stand-in for the host's web client utility.
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.IOException;
import java.io.Reader;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SYMClientUtil {

    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }
        return request.getReader();
    }

    public static void writeJsonFormattedResponse(HttpServletResponse response) {
        response.setContentType("application/json;charset=UTF-8");
    }

    public static Long getLoginId(HttpServletRequest request) {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    }
}
