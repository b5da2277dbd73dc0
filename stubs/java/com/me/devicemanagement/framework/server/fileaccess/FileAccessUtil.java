// Stand-in for the host's file access utility.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class FileAccessUtil {

    public static Properties readProperties(String path) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            props.load(in);
        }
        return props;
    }

    public static String secureReadFileToString(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
