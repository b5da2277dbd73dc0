// Stand-in for the host's client-data folders: <server home>/webapps/DesktopCentral/client-data/<customerId>, the folder agents fetch from.
package com.me.devicemanagement.framework.server.util;

import java.io.File;

public class DCMetaDataUtil {

    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getClientDataDir(Long customerId) throws Exception {
        return SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "client-data" + File.separator + customerId;
    }
}
