/*
 * Loads error-code to HTTP-status pairs from a bundled properties file and upserts one
 * APIErrorCode row per code, so running it again refreshes the statuses without adding duplicate
 * rows.
 */
package com.me.edr.framework.error.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.InputStream;
import java.util.Properties;

/**
 * Registers the EDR REST error codes, with their HTTP status, in the host's APIErrorCode table.
 */
public class EDRApiErrorUtil {

    public void populateEDRApiErrorCodes() throws Exception {
        Properties errorCodes = new Properties();
        // A missing resource gives a null stream, which makes load throw.
        try (InputStream in = EDRApiErrorUtil.class.getResourceAsStream("/edr-module/api-error-codes.properties")) {
            errorCodes.load(in);
        }
        for (String errorCode : errorCodes.stringPropertyNames()) {
            DataObject DO = SyMUtil.getPersistence().get("APIErrorCode", new Criteria(new Column("APIErrorCode", "ERROR_CODE"), errorCode, QueryConstants.EQUAL));
            Row errorRow = DO.isEmpty() ? new Row("APIErrorCode") : DO.getRow("APIErrorCode");
            errorRow.set("ERROR_CODE", errorCode);
            // The property value must be an integer such as 404; anything else throws
            // NumberFormatException and stops the loop, while codes already saved stay saved.
            errorRow.set("HTTP_STATUS", Integer.valueOf(errorCodes.getProperty(errorCode)));
            if (DO.isEmpty()) {
                DO.addRow(errorRow);
                SyMUtil.getPersistence().add(DO);
            } else {
                DO.updateRow(errorRow);
                SyMUtil.getPersistence().update(DO);
            }
        }
    }
}
