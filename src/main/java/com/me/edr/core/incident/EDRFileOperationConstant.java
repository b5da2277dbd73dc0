package com.me.edr.core.incident;

/**
 * File operation codes of the agent's file events (EDRFileEvent.FILE_OPERATION) and their display
 * names.
 */
public class EDRFileOperationConstant {
    /**
     * Codes start at 1. An Operation of 0, which the older alert format gives when the field is
     * absent, shows as "Unknown".
     */
    public static final int FILE_CREATE = 1;
    public static final int FILE_MODIFY = 2;
    public static final int FILE_DELETE = 3;
    public static final int FILE_RENAME = 4;

    /**
     * The display name of a file operation code; an unknown or null code gives "Unknown".
     */
    public static String getFileOperation(Long fileOperation) {
        if (fileOperation == null) {
            return "Unknown";
        }
        switch (fileOperation.intValue()) {
            case FILE_CREATE:
                return "File Create";
            case FILE_MODIFY:
                return "File Modify";
            case FILE_DELETE:
                return "File Delete";
            case FILE_RENAME:
                return "File Rename";
            default:
                return "Unknown";
        }
    }
}
