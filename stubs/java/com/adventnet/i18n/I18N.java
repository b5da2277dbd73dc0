// Stand-in for the host's message texts: reads the module's messages; an unknown key comes back as the key.
package com.adventnet.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class I18N {

    private static Properties messages;

    private static synchronized Properties messages() {
        if (messages == null) {
            Properties props = new Properties();
            try (InputStream in = I18N.class.getResourceAsStream("/edr-module/messages.properties")) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            messages = props;
        }
        return messages;
    }

    public static String getMsg(String key) {
        return getMsg(key, (Object[]) null);
    }

    public static String getMsg(String key, Object... args) {
        String text = messages().getProperty(key, key);
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
