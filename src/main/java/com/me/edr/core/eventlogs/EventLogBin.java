package com.me.edr.core.eventlogs;

/**
 * One event log entry, filled by EventLogHandler.setEventLogVariables and written by
 * EDREventLogsUtil.addEvent. remarks is an I18N key (or its text in SAS mode) and remarksArgs its
 * arguments joined by "@@@".
 */
public class EventLogBin {
    public Long customerId;
    public Long componentId;
    /**
     * May be null; the user is then picked as EventLogConstants.DEFAULT_USER_ID describes.
     */
    public Long userId;
    public int eventType;
    public int eventId;
    public String remarks;
    public String remarksArgs;
}
