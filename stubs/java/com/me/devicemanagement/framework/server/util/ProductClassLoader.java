// Stand-in for the host's product class loader: reads the module's factory settings (key -> class name).
package com.me.devicemanagement.framework.server.util;

import java.io.InputStream;
import java.util.Properties;

public class ProductClassLoader {

    private static Properties factory;

    public static synchronized String getSingleImplProductClass(String key) throws Exception {
        if (factory == null) {
            Properties props = new Properties();
            try (InputStream in = ProductClassLoader.class.getResourceAsStream("/edr-module/factory.properties")) {
                props.load(in);
            }
            factory = props;
        }
        return factory.getProperty(key);
    }
}
