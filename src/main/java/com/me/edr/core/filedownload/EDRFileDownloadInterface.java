/*
 * Declares one method that returns a download URL for a command ID and may throw any checked
 * exception.
 */
package com.me.edr.core.filedownload;

public interface EDRFileDownloadInterface {

    public String getEDRFileDownloadURL(final String commandID) throws Exception;

}
