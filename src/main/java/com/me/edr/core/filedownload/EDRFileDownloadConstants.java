/*
 * Constants for the file download code: 1 and 0 as success and failure status codes, a URL name,
 * two download-type strings, a folder name and a JSON file name.
 */
package com.me.edr.core.filedownload;

public class EDRFileDownloadConstants {

    public static final int DOWNLOAD_SUCCESS = 1;
    public static final int DOWNLOAD_FAILURE = 0;

    public static final String EDR_FILEDOWNLOAD_URL = "EDRFileDownload";

    public static final String REGULAR_DOWNLOAD = "regularDownload";
    public static final String FAILED_DOWNLOAD = "failedDownload";

    /**
     * Equals DOWNLOAD_SUCCESS (1), so an int alone cannot tell the two apart.
     */
    public static final int DOWNLOAD_FAILURE_UPDATION = 1;

    public static final String SERVER_ONLY_FILES = "ServerOnlyFiles";

    public static final String BEHAVIOUR_DATA = "behaviourData.json";
}
