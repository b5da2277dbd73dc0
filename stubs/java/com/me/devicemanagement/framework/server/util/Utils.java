// Stand-in for the host's time formatting.
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    public static String getTime(Long millis) {
        return millis == null ? "--" : new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(millis));
    }

    public static String getEventTime(Long millis) {
        return getTime(millis);
    }
}
