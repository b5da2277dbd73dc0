package com.me.edr.core.eventlogs;

/**
 * Values shared by event log writing and incident ticket handling.
 */
public class EventLogConstants {
    /**
     * User named in the event log when an event has no user and is not of event type 1: the
     * host's default administrator.
     */
    public static final Long DEFAULT_USER_ID = 1L;
    /**
     * Incident ticket status for a false positive (1 new, 2 false positive, 3 true positive).
     */
    public static final int INCIDENT_TICKET_FALSE_POSITIVE = 2;
}
