// Stand-in for the host's product class loader: reads the module's factory settings (key -> class name).
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.start.ServerStart;

import java.util.Properties;

public class ProductClassLoader {

    private static Properties factory;

    public static synchronized String getSingleImplProductClass(String key) throws Exception {
        if (factory == null) {
            factory = ServerStart.settings("factory");
        }
        return factory.getProperty(key);
    }
}
