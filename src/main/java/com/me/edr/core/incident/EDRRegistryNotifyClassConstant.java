package com.me.edr.core.incident;

/**
 * Registry notify classes of the agent's registry events (EDRRegistryEvent.NOTIFY_CLASS) and their
 * display names. The codes are those of the Windows REG_NOTIFY_CLASS callback enumeration.
 */
public class EDRRegistryNotifyClassConstant {
    public static final int DELETE_KEY = 0;
    public static final int SET_VALUE_KEY = 1;
    public static final int DELETE_VALUE_KEY = 2;
    public static final int SET_INFORMATION_KEY = 3;
    public static final int RENAME_KEY = 4;
    /**
     * The gaps between the listed codes, such as 5 to 9, have no name and show as "Unknown".
     */
    public static final int CREATE_KEY = 10;
    public static final int CREATE_KEY_EX = 26;

    /**
     * The display name of a notify class code; an unknown or null code gives "Unknown".
     */
    public static String getNotifyClass(Long notifyClass) {
        if (notifyClass == null) {
            return "Unknown";
        }
        switch (notifyClass.intValue()) {
            case DELETE_KEY:
                return "Delete Key";
            case SET_VALUE_KEY:
                return "Set Value";
            case DELETE_VALUE_KEY:
                return "Delete Value";
            case SET_INFORMATION_KEY:
                return "Set Key Information";
            case RENAME_KEY:
                return "Rename Key";
            // Both create notifications show the same name, so the label does not tell which form
            // the agent reported.
            case CREATE_KEY:
            case CREATE_KEY_EX:
                return "Create Key";
            default:
                return "Unknown";
        }
    }
}
