/*
 * Maps numeric agent error codes to message keys. The map is built once in a static initializer
 * and is shared by every caller, even though access goes through a lazily created instance.
 * getErrCodeVal returns the key for a known code and otherwise falls back to the key stored under
 * -1. Many codes share the same key, so a key does not identify one code.
 */
package com.me.edr.core.registration.handler;

import java.util.HashMap;

public class EDRErrorCodeHandler
{

    /**
     * Created on the first getInstance call. The map does not depend on it.
     */
    private static EDRErrorCodeHandler handler;
    private static final HashMap<Integer, String> ERROR_CODE_HASH_MAP;
    // error code for server os compatibility
    public static final int EDR_AGENT_SERVER_OS_ERROR_CODE = 35;

    /**
     * The map gives code 41 the generic unexpected-error key, while code 35 has its own server OS
     * key.
     */
    public static final int EDR_AGENT_GATHERING_HEALTH_ERROR_CODE = 41;

    public static EDRErrorCodeHandler getInstance()
    {
        if (handler == null)
        {
            handler = new EDRErrorCodeHandler();
        }
        return handler;
    }
    static
    {
        ERROR_CODE_HASH_MAP = setErrorCodeValues();
    }

    private static HashMap<Integer, String> setErrorCodeValues()
    {
        // This local variable shadows the static field. The static field is set only through the
        // return value in the static block.
        HashMap<Integer, String> ERROR_CODE_HASH_MAP = new HashMap<Integer, String>();
        // The -1 entry is the fallback for unknown codes. Without it, getErrCodeVal would return
        // null for any code that is not listed.
        ERROR_CODE_HASH_MAP.put(-1, "dc.edr.UNEXPECTED_ERROR.CONTACT_SUPPORT"); //No I18N
        ERROR_CODE_HASH_MAP.put(0, "dc.edr.component_activated"); //No I18N
        ERROR_CODE_HASH_MAP.put(2, "dc.edr.SERVICE_INSTALLATION_FAILED"); //No I18N
        ERROR_CODE_HASH_MAP.put(4, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(6, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(9, "dc.edr.REGISTRY_DELETE_FAILED"); //No I18N
        ERROR_CODE_HASH_MAP.put(10, "dc.edr.UNEXPECTED_ERROR");
        ERROR_CODE_HASH_MAP.put(14, "dc.edr.EXTRACTION_FAILED"); //No I18N
        ERROR_CODE_HASH_MAP.put(15, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(16, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(20, "dc.edr.EXTRACTION_FAILED"); //No I18N
        ERROR_CODE_HASH_MAP.put(21, "dc.edr.EXTRACTION_FAILED"); //No I18N
        ERROR_CODE_HASH_MAP.put(22, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(23, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(34, "dc.edr.INCOMPATIBLE"); //No I18N
        ERROR_CODE_HASH_MAP.put(35, "dc.edr.SERVER_OS_ERR"); //No I18N
        ERROR_CODE_HASH_MAP.put(38, "dc.edr.ERROR_DOWNLOAD_FAILED"); //No I18N
        ERROR_CODE_HASH_MAP.put(39, "dc.edr.EXTRACTION_FAILED"); //No I18N
        ERROR_CODE_HASH_MAP.put(40, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(41, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(44, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(45, "dc.edr.UNEXPECTED_ERROR"); //No I18N
        ERROR_CODE_HASH_MAP.put(46, "dc.edr.CONTACT_SUPPORT");
        ERROR_CODE_HASH_MAP.put(49, "dc.edr.CONTACT_SUPPORT");
        return ERROR_CODE_HASH_MAP;
    }

    /**
     * For example, 35 gives "dc.edr.SERVER_OS_ERR", while 3 is unlisted and gives the key stored
     * under -1. A null errCode is not a key, so it also gets the fallback.
     */
    public String getErrCodeVal(Integer errCode)
    {
        return (ERROR_CODE_HASH_MAP.containsKey(errCode)) ? ERROR_CODE_HASH_MAP.get(errCode) : ERROR_CODE_HASH_MAP.get(-1);
    }
}
