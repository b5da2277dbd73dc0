// Stand-in for the host's message texts: reads the module's messages; an unknown key comes back as the key.
package com.adventnet.i18n;

import com.me.devicemanagement.framework.start.ServerStart;

import java.text.MessageFormat;
import java.util.Properties;

public class I18N {

    private static Properties messages;

    private static synchronized Properties messages() {
        if (messages == null) {
            messages = ServerStart.settings("messages");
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
