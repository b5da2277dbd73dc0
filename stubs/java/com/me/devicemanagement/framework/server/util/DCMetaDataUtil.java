// Stand-in for the host's client-data folders: <web app folder>/client-data/<customerId>, the folder agents fetch from.
package com.me.devicemanagement.framework.server.util;

import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;

public class DCMetaDataUtil {

    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getClientDataDir(Long customerId) throws Exception {
        return EDRMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator + customerId;
    }
}
