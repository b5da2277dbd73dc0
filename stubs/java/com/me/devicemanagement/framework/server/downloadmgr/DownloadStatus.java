// Stand-in for the host's download result type.
package com.me.devicemanagement.framework.server.downloadmgr;

public class DownloadStatus {
}
