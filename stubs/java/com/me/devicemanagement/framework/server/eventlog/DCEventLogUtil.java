// Stand-in for the host's event log: writes each event, with its English text, to the host's EventLog table.
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;

public class DCEventLogUtil {

    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * resMap (or null) names the resource by "resourceID" and "computerName"; remarks is a message
     * key whose arguments are joined by "@@@"; updateCustomerRel ties the event to the current customer.
     */
    public void addEvent(int eventId, String userName, HashMap resMap, String remarks, String remarksArgs, boolean updateCustomerRel) throws Exception {
        Row eventRow = new Row("EventLog");
        eventRow.set("EVENT_ID", eventId);
        eventRow.set("LOGON_USER_NAME", userName);
        eventRow.set("RESOURCE_ID", resMap == null ? null : resMap.get("resourceID"));
        eventRow.set("RESOURCE_NAME", resMap == null ? null : resMap.get("computerName"));
        eventRow.set("EVENT_REMARKS", remarks);
        eventRow.set("EVENT_REMARKS_ARGS", remarksArgs);
        eventRow.set("EVENT_REMARKS_EN", I18N.getMsg(remarks, remarksArgs == null ? new Object[0] : (Object[]) remarksArgs.split("@@@")));
        eventRow.set("EVENT_TIMESTAMP", SyMUtil.getCurrentTime());
        if (updateCustomerRel) {
            eventRow.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(eventRow);
        SyMUtil.getPersistence().add(dataObject);
    }
}
