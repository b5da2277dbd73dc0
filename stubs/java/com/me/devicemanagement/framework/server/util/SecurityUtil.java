// Stand-in for the host's security utility.
package com.me.devicemanagement.framework.server.util;

import java.net.URI;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    public static String getNormalizedRequestURI(HttpServletRequest request) {
        return URI.create(request.getRequestURI()).normalize().getPath();
    }
}
