package com.me.edr.core.detection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.protobuf.InvalidProtocolBufferException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.alertmail.EDRSuspEventAlertBean;
import com.me.edr.core.alertmail.EDRSuspEventAlertMail;
import com.me.edr.core.detection.beanHandler.EDRAlertMobileAppNotificationHandler;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.edr.core.detection.proto.EDREvents;
import com.me.edr.core.detection.proto.IocEvent;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.util.EDRCacheUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds the state for one message: the fields below are filled as populateEvent's
 * steps run and nothing resets them, so each message needs a new handler.
 */
public class EDRAdvancedEventHandler {

    /**
     * Starts at 1 and is overwritten by addOrUpdateIncident: 3 for a new incident whose process
     * already has a true-positive row, or the TICKET_STATUS of an existing incident. Notification
     * and ticket processing both read it.
     */
    private int incidentTicketStatus = 1;
    /**
     * JSON array text of the ransomware SuspMode list, set only when a new suspicious-event row is
     * made for a ransomware alert; the ransomware alert row and the incident remarks reuse it.
     */
    private String suspReasonArray;
    /**
     * STORY_VIEW_COUNT after this message: 1 for a new incident, or the stored count plus one for
     * an existing incident in basic view. postEventDataPopulationHandling compares it with
     * MAX_AUTO_STORYVIEW_REQ.
     */
    private int currentBasicViewCount;
    EDRMessage message;
    private Long componentId, customerID;
    /**
     * INCIDENT_ID of the incident row created or found by addOrUpdateIncident; addIncidentAlert
     * writes it into the mapping row.
     */
    public Object incidentId;
    /**
     * suspeciousEventId is the SUP_EVENT_ID used as the foreign key in link, mapping and
     * alert-detail rows; processEventId is the PROCESS_EVENT_ID of the process whose UUID equals
     * processEventUUID.
     */
    public Object suspeciousEventId, processEventId;
    /**
     * UUID of the suspicious process; processEventJson compares each process row's PROCESS_UUID
     * with it to find the incident's process.
     */
    public String processEventUUID;
    /**
     * Comma-separated detection source values read from an existing incident, e.g. 1,3.
     */
    public String multipleDetectionSrc;
    /**
     * Maps a SHA-256 to a PROCESS_ID; the caller supplies it, and it gives the process row's
     * PROCESS_ID and the basic-view query's process filter.
     */
    private HashMap<String, Long> processIdMap = new HashMap<>();
    /**
     * Behaviour id replacements from the cache, keyed and valued by id strings; applied only when
     * the IOA migration flag is set.
     */
    private Map<String, String> edrIOAMap = new HashMap<>();
    /**
     * Maps a process UUID to its PROCESS_EVENT_ID. populateParentEventIdMap fills it from stored
     * rows and populateEDRProcessEvent from new ones; parent links and the PROCESS_EVENT_ID of
     * file, registry and behaviour rows are read from it.
     */
    private HashMap<String, Object> parentProcessIdMap = new HashMap<>();
    /**
     * Maps each agent event id, a key of the Events object, to a JSON holding the stored row's
     * EventId and EventType. Behaviour rows resolve their telemetry ids through it, so process,
     * file and registry events must be populated first.
     */
    private HashMap<Long, JSONObject> eventIdMap = new HashMap<>();
    /**
     * Agent-local process ids mapped to process UUID strings, from ProcessUUIDtoString; every
     * record that names a process by agent id is resolved through it.
     */
    private JSONObject processIdToUUIDJSON = new JSONObject();
    private JSONObject processBehaviourObject = new JSONObject();
    /**
     * Agent process ids mapped to Base64-encoded ProcessData protobufs.
     */
    private JSONObject processJSON = new JSONObject();
    private JSONObject alertData = new JSONObject();
    /**
     * A new incident starts its STORY_VIEW_COUNT at STORYVIEW_REQ_DEFAULT, and an automatic
     * story-view request is made while the count is at most MAX_AUTO_STORYVIEW_REQ, so counts 1
     * through 5 trigger one and a sixth basic alert does not.
     */
    private static final int STORYVIEW_REQ_DEFAULT = 1;
    private static final int MAX_AUTO_STORYVIEW_REQ = 5;
    /**
     * PROCESS_ID of the suspicious process; it goes into a new incident row.
     */
    private Long processId;
    /**
     * Starts as the suspicious process's image path and is replaced by the NAME of an existing
     * incident; mail, event log and new incident names use it.
     */
    private String incidentName;
    private String commandLine;
    /**
     * SHA-256 and command line of the suspicious process, set by getSuspSHA256 in the basic-view
     * query only; story-view messages leave them null.
     */
    private String hash256;
    /**
     * DataObject loaded by populateDO; every later step adds or updates rows in it and
     * populateEvent writes it in one update, so it has to be loaded before any other step.
     */
    private DataObject finalDO;
    /**
     * Detection source from AlertData; it picks the extra query join, the ransomware-only fields
     * and the alert-detail table.
     */
    private int detectionSrc;
    /**
     * Set when the incident's ticket status is 2 or 3, or when a new incident starts as a true
     * positive; after the write it triggers generateTicketProcess for ticketModifiedIncidentId.
     */
    private boolean incidentTicketModified;
    private Long ticketModifiedIncidentId;

    /**
     * Stores the caller's map as given; the message body is not read until populateEvent.
     */
    public EDRAdvancedEventHandler(EDRMessage message, Long componentId, HashMap<String, Long> processIdMap) {
        this.message = message;
        this.componentId = componentId;
        this.processIdMap = processIdMap;
        this.processEventUUID = message.processUUID;
        this.customerID = message.customerId;
        // The IOA behaviour id map is read from the cache once, when the handler is built.
        this.edrIOAMap = EDRCacheUtil.getInstance().getIOABehaviourIdMapFromCache();
    }

    public void populateEvent() {
        try {
            // These three objects are read first because every later step decodes processes and
            // event owners through them; a missing key throws and ends the call before populateDO
            // runs.
            this.processIdToUUIDJSON = message.messageBody.getJSONObject("ProcessUUIDtoString");
            this.processJSON = message.messageBody.getJSONObject("Process");
            this.alertData = message.messageBody.getJSONObject("AlertData");

            // Read before populateDO because the story-view query adds the ransomware join based
            // on it.
            detectionSrc = alertData.getInt("DetectionSource");

            populateDO();

            // The suspicious-event row comes first so suspeciousEventId exists for the links made
            // by processEventJson; processEventJson and populateOtherEvents then fill eventIdMap,
            // which populateProcessBehaviourData reads, and the matching process sets
            // processEventId, processId and incidentName for the incident steps.
            addOrUpdateEDRSuspiciousEvent();
            processEventJson();
            populateOtherEvents();
            populateProcessBehaviourData();
            populateProcessToSuspEvent();
            populateAlertData();

            // Runs after populateAlertData, so an unsupported detection source throws first and no
            // incident or mapping row is built.
            addOrUpdateIncident();
            addIncidentAlert();

            // The single write for every row gathered above; the returned DataObject is what the
            // follow-up step reads, for example for the first incident id.
            DataObject updatedDO = SyMUtil.getPersistence().update(finalDO);
            postEventDataPopulationHandling(updatedDO);

            // Basic-view messages also add an event-log entry whose arguments are joined with @@@:
            // the process file name, the computer name and the SHA-256.
            if (isBasicView()) {
                String remarksArgs = transformIncidentName(this.incidentName) + "@@@" + EDREventLogsUtil.getInstance().getComputerName(componentId) + "@@@" + hash256;
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId, message.componentId, null, 1, 481, "dc.edr.incident.detected.remarks_new", remarksArgs));
            }
        } catch (Exception e) {
            // Any exception ends the call here; if it comes before the update, none of the rows
            // gathered in finalDO are written.
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while processing event data ", e);
        }
    }

    //Event Received message "Events" JSON. Parsing Event and populating the corresponding event details.
    private void processEventJson() throws DataAccessException, InvalidProtocolBufferException {

        // Each Events entry maps an agent event id to a Base64-encoded Event protobuf. Only
        // process events are handled here, so that every new process row and its
        // parentProcessIdMap entry exist before populateOtherEvents attaches file and registry
        // events to them.
        JSONObject eventsObject = message.messageBody.getJSONObject("Events");
        // Link rows are queued here and added after the loop, so the finalDO check below does not
        // see them; two events for one process, such as a create and an end, each queue a link.
        List processToSusEventRowList = new ArrayList();
        Iterator<String> keys = eventsObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            byte[] eventStr = Base64.getDecoder().decode(eventsObject.getString(key));
            EDREvents.Event event = EDREvents.Event.parseFrom(eventStr);

            int eventType = event.getEventTypeValue();
            long eventTime = event.getEventTime();
            long eventId = Long.parseLong(key);

            if (eventType == EDRSuspiciousAlertConstants.PROCESS_EVENT) {//EVENT_PROCESS_CREATE
                EDREvents.ProcessRecord processRecordData = event.getProcessRecord();
                // Null when finalDO is empty in story view or when no row was found or made; such
                // events get no link.
                Row processRow = populateEDRProcessEvent(processRecordData, eventTime, eventId);
                try {
                    if (processRow != null) {

                        // Only the suspicious process itself supplies processEventId, processId
                        // and the image path used as the incident name.
                        if (processRow.get("PROCESS_UUID").equals(processEventUUID)) {
                            this.processEventId = processRow.get("PROCESS_EVENT_ID");
                            this.processId = (Long) processRow.get("PROCESS_ID");
                            this.incidentName = (String) processRow.get("IMAGE_PATH");
                        }

                        // A process event already linked (a story-view message) is not linked again.
                        Long localProcessEventId = (Long) processRow.get("PROCESS_EVENT_ID");
                        Criteria processEventCriteria = new Criteria(new Column("ProcessEventToSusEvent", "PROCESS_EVENT_ID"), localProcessEventId, QueryConstants.EQUAL);
                        if (finalDO.getRow("ProcessEventToSusEvent", processEventCriteria) == null) {
                            Row processToSusEventRow = new Row("ProcessEventToSusEvent");
                            processToSusEventRow.set("PROCESS_EVENT_ID", processRow.get("PROCESS_EVENT_ID"));
                            processToSusEventRow.set("SUP_EVENT_ID", this.suspeciousEventId);
                            processToSusEventRowList.add(processToSusEventRow);
                        }

                    }
                } catch (Exception exp) {
                    // A failure on one process event is logged and the loop goes on with the next
                    // key.
                    EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in processEventJson()", exp);
                }
            }
        }
        // Passing the list through a HashSet drops rows that Row.equals reports as equal before
        // they reach finalDO; the list order is not kept.
        Set processToSusEventRowSet = new HashSet(processToSusEventRowList);
        processToSusEventRowList.clear();
        processToSusEventRowList.addAll(processToSusEventRowSet);

        for (int itr = 0; itr < processToSusEventRowList.size(); itr++) {
            finalDO.addRow((Row) processToSusEventRowList.get(itr));
        }

        // Runs once all process rows exist, so a child handled before its parent in the key order
        // can still get PARENT_PROCESS_EVENT_ID.
        populateParentProcessEvent();
    }

    //This method iterates the "Events" JSON and populates the registry and file events.
    private void populateOtherEvents() throws DataAccessException, InvalidProtocolBufferException {
        // Decodes the Events object a second time and stores only registry and file events,
        // passing the agent event id along as AGENT_UNIQUE_ID. A bad Base64 value, protobuf or
        // non-numeric key throws out to populateEvent, and nothing is written.
        JSONObject eventsObject = message.messageBody.getJSONObject("Events");

        Iterator<String> keys = eventsObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            byte[] eventStr = Base64.getDecoder().decode(eventsObject.getString(key));
            EDREvents.Event event = EDREvents.Event.parseFrom(eventStr);

            int eventType = event.getEventTypeValue();
            long eventTime = event.getEventTime();
            long eventId = Long.parseLong(key);

            if (eventType == EDRSuspiciousAlertConstants.REGISTRY_EVENT) {// 2:Event_Registry
                EDREvents.RegistryRecord registryRecordData = event.getRegistryRecord();
                populateEDRRegistryEvent(registryRecordData, eventTime, eventId, key);
            } else if (eventType == EDRSuspiciousAlertConstants.FILE_EVENT) {//5:EVENT_FILE
                EDREvents.FileRecord fileRecordData = event.getFileRecord();
                populateEDRFileEvent(fileRecordData, eventTime, eventId, key);
            }
        }
    }

    //populate data to EDR file event Table
    private Row populateEDRFileEvent(EDREvents.FileRecord fileRecord, long eventTime, long eventId, String agentUniqueId) {
        // The start value is replaced by the lookup just below; it is returned only if that lookup
        // throws.
        Row fileRow = new Row("EDRFileEvent");
        try {
            // A row already loaded for this agent event id is reused, so a repeated message adds
            // no second row; only its eventIdMap entry is refreshed.
            Criteria criteria = new Criteria(new Column("EDRFileEvent", "AGENT_UNIQUE_ID"), agentUniqueId, QueryConstants.EQUAL);
            fileRow = this.finalDO.getRow("EDRFileEvent", criteria);
            if (fileRow == null) {
                fileRow = new Row("EDRFileEvent");
                fileRow.set("AGENT_UNIQUE_ID", Long.parseLong(agentUniqueId));
                fileRow.set("FILE_PATH", fileRecord.getFilePath().toStringUtf8());
                fileRow.set("NEW_FILE_PATH", fileRecord.getNewFilePath().toStringUtf8());
                fileRow.set("FILE_OPERATION", fileRecord.getOperationValue());
                fileRow.set("EVENT_TIME", eventTime);

                String processUUIDAgentId = fileRecord.getProcessuuid();
                // The record names its process by agent id; getString throws when that id has no
                // UUID, which skips the event and leaves it out of eventIdMap.
                String processUUID = this.processIdToUUIDJSON.getString(processUUIDAgentId);
                // Null when the owning process has no row in this message or in the stored data.
                fileRow.set("PROCESS_EVENT_ID", parentProcessIdMap.get(processUUID));
                this.finalDO.addRow(fileRow);
            }

            JSONObject eventObject = new JSONObject();
            // The id is read from the row, new or stored, so behaviour rows point at this file
            // event.
            eventObject.put("EventId", fileRow.get("FILE_EVENT_ID"));
            eventObject.put("EventType", EDRSuspiciousAlertConstants.FILE_EVENT);
            eventIdMap.put(eventId, eventObject);

        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in populateEDRFileEvent()", exp);
        }
        return fileRow;
    }

    //populate data to EDR Registry Event Table
    private Row populateEDRRegistryEvent(EDREvents.RegistryRecord registryRecord, long eventTime, long eventId, String agentUniqueId) {
        Row registryRow = new Row("EDRRegistryEvent");
        try {
            // Same reuse rule as for file events: a row already loaded for this agent event id is
            // kept as it is and only registered in eventIdMap.
            Criteria criteria = new Criteria(new Column("EDRRegistryEvent", "AGENT_UNIQUE_ID"), agentUniqueId, QueryConstants.EQUAL);
            registryRow = this.finalDO.getRow("EDRRegistryEvent", criteria);
            if (registryRow == null) {
                registryRow = new Row("EDRRegistryEvent");
                int dataType = registryRecord.getDatatype();
                String blockReason = registryRecord.getBlockReason();

                registryRow.set("AGENT_UNIQUE_ID", Long.parseLong(agentUniqueId));
                registryRow.set("NOTIFY_CLASS", registryRecord.getNotifyClassValue());
                registryRow.set("COMPLETE_PATH", registryRecord.getCompletePath().toStringUtf8());
                registryRow.set("VALUE_NAME", registryRecord.getValueName().toStringUtf8());
                registryRow.set("IS_BLOCKED", registryRecord.getIsBlocked());
                registryRow.set("BLOCK_REASON", blockReason);
                registryRow.set("DATA_TYPE", dataType);
                registryRow.set("EVENT_TIME", eventTime);

                String processUUIDAgentId = registryRecord.getProcessuuid();
                // Resolves the owning process from agent id to UUID to PROCESS_EVENT_ID; getString
                // throws for an unknown id and the event is skipped.
                String processUUID = this.processIdToUUIDJSON.getString(processUUIDAgentId);
                registryRow.set("PROCESS_EVENT_ID", parentProcessIdMap.get(processUUID));
                this.finalDO.addRow(registryRow);
            }

            JSONObject eventObject = new JSONObject();
            // REGISTRY_EVENT_ID and the registry type let behaviour rows refer to this event by
            // its agent event id.
            eventObject.put("EventId", registryRow.get("REGISTRY_EVENT_ID"));
            eventObject.put("EventType", EDRSuspiciousAlertConstants.REGISTRY_EVENT);
            eventIdMap.put(eventId, eventObject);
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in populateEDRRegistryEvent()", exp);
        }
        return registryRow;
    }

    /**
     * Compares DataLevel without regard to case; optString gives no text for a missing key, which
     * matches neither level, so such a message is neither basic nor story view.
     */
    private boolean isBasicView() {
        return (message.messageBody.optString("DataLevel").equalsIgnoreCase("BasicLevel")) ? true : false;
    }

    private boolean isStoryView() {
        return (message.messageBody.optString("DataLevel").equalsIgnoreCase("StoryViewLevel")) ? true : false;
    }

    //mapping EDRSuspEvent Table with process info event
    private void populateProcessToSuspEvent() {
        // Only basic-view messages point the new suspicious-event row at its process; it needs
        // both ids, which stay null when no process row matched processEventUUID.
        if (isBasicView()) {
            if (this.suspeciousEventId != null && this.processEventId != null) {
                populateEDREventToProcessEvent(this.suspeciousEventId, this.processEventId);
            }
        }
    }

    //update parent process event id in the process event rows
    private void populateParentProcessEvent() {
        try {

            // Walks every process the message lists, not only those with events, but changes only
            // rows already in finalDO.
            Iterator<String> keys = this.processJSON.keys();
            while (keys.hasNext()) {

                String processKey = keys.next();
                byte[] processStr = Base64.getDecoder().decode(this.processJSON.getString(processKey));

                IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);
                // Agent-local id of the parent; -1 and 0 are treated as having no parent.
                Long parentProcessUUIDAgentId = processData.getParentProcessUUID();

                // getString throws for a process without a UUID entry, and since one try covers
                // the loop, the remaining processes are then not linked.
                Criteria processUUIDCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_UUID"), this.processIdToUUIDJSON.getString(processKey), QueryConstants.EQUAL, false);
                Criteria componentIdCriteria = new Criteria(new Column("EDRProcessEvent", "COMPONENT_ID"), this.componentId, QueryConstants.EQUAL);
                Row processRow = this.finalDO.getRow("EDRProcessEvent", processUUIDCriteria.and(componentIdCriteria));

                if (processRow != null) {
                    // A parent link once set is never overwritten here.
                    if (processRow.get("PARENT_PROCESS_EVENT_ID") == null && parentProcessUUIDAgentId != null) {
                        if (parentProcessUUIDAgentId != -1 && parentProcessUUIDAgentId != 0) {
                            // The column stays null when the parent's UUID is not in
                            // parentProcessIdMap.
                            String parentProcessUUID = this.processIdToUUIDJSON.optString(Long.toString(parentProcessUUIDAgentId));
                            processRow.set("PARENT_PROCESS_EVENT_ID", parentProcessIdMap.get(parentProcessUUID));
                            this.finalDO.updateRow(processRow);
                        }

                    }
                }
            }

        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in updating parent process event id", e);
        }
    }

    //populate data to EDR process Event Table
    private Row populateEDRProcessEvent(EDREvents.ProcessRecord processRecordData, long eventTime, long eventId) throws InvalidProtocolBufferException {
        // The start value is replaced by the lookup below; it is returned only if the UUID lookup
        // throws first.
        Row processRow = new Row("EDRProcessEvent");

        try {
            String processUUIDAgentId = processRecordData.getProcessuuid();
            // getString throws when the process id has no UUID; the catch below logs it.
            String processUUID = this.processIdToUUIDJSON.getString(processUUIDAgentId);

            Criteria processUUIDCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_UUID"), processUUID, QueryConstants.EQUAL, false);
            Criteria componentIdCriteria = new Criteria(new Column("EDRProcessEvent", "COMPONENT_ID"), this.componentId, QueryConstants.EQUAL);

            // Matching by both UUID and component means the same UUID on another component does
            // not match and gets its own row.
            processRow = this.finalDO.getRow("EDRProcessEvent", processUUIDCriteria.and(componentIdCriteria));
            // In story view an empty finalDO means no stored suspicious event matched, so nothing
            // is made and null is returned; in basic view rows are made even from an empty
            // finalDO.
            if (!this.finalDO.isEmpty() || isBasicView()) {

                if (processRow == null) {
                    processRow = new Row("EDRProcessEvent");
                    processRow.set("COMPONENT_ID", this.componentId);

                    byte[] processStr = Base64.getDecoder().decode(this.processJSON.getString(processUUIDAgentId));
                    IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);

                    String sha256 = processData.getSha256();
                    // The new row's PROCESS_EVENT_ID is recorded before the row is added, so file,
                    // registry, behaviour and child process rows built later in this message can
                    // point at it.
                    parentProcessIdMap.put(processUUID, processRow.get("PROCESS_EVENT_ID"));
                    processRow.set("IMAGE_PATH", processData.getImagePath());

                    String cmdLine = processData.getCommandLine();
                    // Keeps only the last 2500 characters: a 3000-character command line keeps
                    // characters 500 through 2999.
                    if (cmdLine.length() > 2500) {
                        int actualSize = cmdLine.length();
                        cmdLine = cmdLine.substring(actualSize - 2500, actualSize);
                    }

                    processRow.set("COMMAND_LINE", cmdLine);
                    processRow.set("PROCESS_UUID", processUUID);
                    // Null when the caller's map has no entry for this SHA-256.
                    processRow.set("PROCESS_ID", processIdMap.get(sha256));
                    processRow.set("AGENT_LOCAL_PROCESS_ID", processData.getLocalProcessId());
                    processRow.set("CREATED_TIME", processData.getCreatedTime());
                    processRow.set("END_TIME", processData.getEndTime());
                    processRow.set("EVENT_TIME", eventTime);
                    this.finalDO.addRow(processRow);
                } else if (processRow.get("PARENT_PROCESS_EVENT_ID") == null && isStoryView()) {

                    // A stored story-view row without a parent gets one here; a parent handled
                    // later in the key order is not yet in the map, and populateParentProcessEvent
                    // fills the link afterwards.
                    byte[] processStr = Base64.getDecoder().decode(this.processJSON.getString(processUUIDAgentId));
                    IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);

                    Long parentProcessUUIDAgentId = processData.getParentProcessUUID();
                    String parentProcessUUID = this.processIdToUUIDJSON.optString(Long.toString(parentProcessUUIDAgentId));
                    processRow.set("PARENT_PROCESS_EVENT_ID", parentProcessIdMap.get(parentProcessUUID));
                    this.finalDO.updateRow(processRow);
                }

                if (isStoryView()) {
                    // A story-view event that is not a creation carries the process end, so
                    // END_TIME is refreshed from the ProcessData.
                    if (!processRecordData.getIsCreate()) {

                        byte[] processStr = Base64.getDecoder().decode(this.processJSON.getString(processUUIDAgentId));
                        IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);

                        processRow.set("END_TIME", processData.getEndTime());
                        this.finalDO.updateRow(processRow);
                    }
                }
                // Registered for new and existing rows alike, so behaviours can refer to this
                // process event by its agent event id.
                JSONObject eventObject = new JSONObject();
                eventObject.put("EventId", processRow.get("PROCESS_EVENT_ID"));
                eventObject.put("EventType", EDRSuspiciousAlertConstants.PROCESS_EVENT);
                eventIdMap.put(eventId, eventObject);
            }
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAdvancedEventHandler while populating EDRProcessEvent", exp);
        }
        return processRow;
    }

    //method used to create a DO and store the complete event details in the DO. Also, getting the available processEvent Id and suspEventId
    private void populateDO() {

        try {
            SelectQuery selectQuery = null;
            JSONObject alertJson = message.messageBody;

            // Basic view loads what is already known about the suspicious process: incidents and a
            // true-positive mark found through the PROCESS_ID that processIdMap gives for its
            // SHA-256. The left joins from EDRProcessInfo keep the true-positive row even when no
            // incident exists.
            if (isBasicView()) {
                selectQuery = new SelectQueryImpl(Table.getTable("EDRProcessInfo"));
                selectQuery.addJoin(new Join("EDRProcessInfo", "EDRTruePositiveProcess", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.LEFT_JOIN));

                selectQuery.addJoin(new Join("EDRProcessInfo", "MEEDRIncident", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN));
                selectQuery.addSelectColumn(new Column("EDRProcessInfo", "PROCESS_ID"));
                selectQuery.addSelectColumn(new Column("MEEDRIncident", "*"));
                selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_ID"));
                selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "REASON"));
                selectQuery.addSelectColumn(new Column("EDRTruePositiveProcess", "PROCESS_ID"));

                // getSuspSHA256 also stores hash256 and commandLine, and this branch is the only
                // place that calls it.
                Criteria suspSHACriteria1 = new Criteria(new Column("MEEDRIncident", "PROCESS_ID"), getSuspProcessId(getSuspSHA256()), QueryConstants.EQUAL);
                Criteria suspSHACriteria2 = new Criteria(new Column("EDRTruePositiveProcess", "PROCESS_ID"), getSuspProcessId(getSuspSHA256()), QueryConstants.EQUAL);
                selectQuery.setCriteria(suspSHACriteria1.or(suspSHACriteria2));
            } else {
                // Story view loads the stored suspicious event with this SuspEventUUID on this
                // component, with its incident, linked process events, behaviours and their file
                // and registry events. The inner joins mean a suspicious event without an incident
                // mapping or a linked process event gives an empty DataObject, which later steps
                // treat as nothing to update.
                selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
                selectQuery.addSelectColumn(new Column("MEEDRIncident", "*"));
                selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_ID"));
                selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "REASON"));

                Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), (alertJson.getString("SuspEventUUID")), QueryConstants.EQUAL, false);
                Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), (this.componentId), QueryConstants.EQUAL);
                selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.INNER_JOIN));

                Criteria suspEventUUIDCriteria = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), message.messageBody.getString("SuspEventUUID"), QueryConstants.EQUAL);

                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"));
                // Aliases give distinct result names to columns whose names recur across the
                // joined tables, such as COMPONENT_ID, PROCESS_ID and TICKET_STATUS.
                Column componentCol = (new Column("EDRProcessEvent", "COMPONENT_ID"));
                componentCol.setColumnAlias("EDRPROCESSEVENT_COMPONENT_ID");
                selectQuery.addSelectColumn(componentCol);
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "IMAGE_PATH"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "COMMAND_LINE"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_UUID"));
                Column processCol = (new Column("EDRProcessEvent", "PROCESS_ID"));
                processCol.setColumnAlias("EDRPROCESSEVENT_PROCESS_ID");
                selectQuery.addSelectColumn(processCol);
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "PARENT_PROCESS_EVENT_ID"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "CREATED_TIME"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "END_TIME"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "EVENT_TIME"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "COMPONENT_ID"));

                Column processEventCol = (new Column("EDRSuspiciousEvent", "PROCESS_EVENT_ID"));
                processEventCol.setColumnAlias("EDRSUSPICIOUSEVENT_PROCESS_EVENT_ID");
                selectQuery.addSelectColumn(processEventCol);

                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "CRITICAL_PROCESS"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "EVENT_UUID"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "ATTACK_STATUS"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "EVENT_STATUS"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "AVAILABLE_DATA"));

                Column ticketStatusCol = (new Column("EDRSuspiciousEvent", "TICKET_STATUS"));
                ticketStatusCol.setColumnAlias("EDRSUSPICIOUSEVENT_TICKET_STATUS");
                selectQuery.addSelectColumn(ticketStatusCol);

                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "AGENT_ACTION"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "PRIORITY_RATING"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "RESTORE_POINT"));

                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "DETECTION_TIME"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "REPORTED_TIME"));

                Column lastUpdateTimeCol = new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME");
                lastUpdateTimeCol.setColumnAlias("EDRSUSPICIOUSEVENT_LAST_UPDATED_TIME");
                selectQuery.addSelectColumn(lastUpdateTimeCol);

                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "ERROR_STATUS"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "SUSP_REASON"));

                Column customerIdCol = (new Column("EDRSuspiciousEvent", "CUSTOMER_ID"));
                customerIdCol.setColumnAlias("EDRSUSPICIOUSEVENT_CUSTOMER_ID");
                selectQuery.addSelectColumn(customerIdCol);

                Column processEventP2SCol = (new Column("ProcessEventToSusEvent", "PROCESS_EVENT_ID"));
                processEventP2SCol.setColumnAlias("PROCESSEVENTTOSUSEVENT_PROCESS_EVENT_ID");
                selectQuery.addSelectColumn(processEventP2SCol);

                Column suspEventP2SCol = (new Column("ProcessEventToSusEvent", "SUP_EVENT_ID"));
                suspEventP2SCol.setColumnAlias("PROCESSEVENTTOSUSEVENT_SUP_EVENT_ID");
                selectQuery.addSelectColumn(suspEventP2SCol);

                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "BEHAVIOUR_ID"));
                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "PROCESS_EVENT_ID"));
                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "EVENT_ID"));
                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "EVENT_TYPE"));
                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "PROCESS_BEHAVIOUR_ID"));
                selectQuery.addSelectColumn(new Column("EDRFileEvent", "*"));
                selectQuery.addSelectColumn(new Column("EDRRegistryEvent", "*"));

                selectQuery.setCriteria(suspEventUUIDCriteria.and(cSusUdid.and(cComponentId)));

                selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("EDRSuspiciousEvent", "ProcessEventToSusEvent", new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.INNER_JOIN));

                selectQuery.addJoin(new Join("EDRProcessEvent", "EDRProcessBehaviour", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.LEFT_JOIN));
                // File and registry rows are joined by the behaviour's PROCESS_EVENT_ID, so every
                // file and registry event of such a process comes back and the populate methods
                // can find rows already stored.
                selectQuery.addJoin(new Join("EDRProcessBehaviour", "EDRFileEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.LEFT_JOIN));
                selectQuery.addJoin(new Join("EDRProcessBehaviour", "EDRRegistryEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.LEFT_JOIN));

                // Ransomware alerts also load the stored EDRRansomwareAlert row that
                // populateRansomwareAlertData updates; the inner join drops the whole result when
                // that row is absent.
                if (detectionSrc == EDRSuspiciousAlertConstants.RANSOMWARE_ALERT) {
                    selectQuery.addSelectColumn(new Column("EDRRansomwareAlert", "SUSP_EVENT_ID"));
                    selectQuery.addSelectColumn(new Column("EDRRansomwareAlert", "SUSP_MODE"));
                    selectQuery.addSelectColumn(new Column("EDRRansomwareAlert", "TOTAL_FILES_ENCRYPTED"));
                    selectQuery.addSelectColumn(new Column("EDRRansomwareAlert", "CONFIDENCE"));
                    selectQuery.addJoin(new Join("EDRSuspiciousEvent", "EDRRansomwareAlert", new String[]{"SUP_EVENT_ID"}, new String[]{"SUSP_EVENT_ID"}, Join.INNER_JOIN));
                }
            }
            // Incidents are sorted by INCIDENT_ID with ascending set to false; addOrUpdateIncident
            // takes the first matching incident row.
            selectQuery.addSortColumn(new SortColumn("MEEDRIncident", "INCIDENT_ID", false));
            finalDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAdvancedEventHandler while populating DO", exp);
        }
    }

    //add or update the Suspicious Event in EDRSuspiciousEvent Table
    private void addOrUpdateEDRSuspiciousEvent() {

        try {
            JSONObject alertJson = message.messageBody;
            Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), (alertJson.getString("SuspEventUUID")), QueryConstants.EQUAL, false);
            Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), (this.componentId), QueryConstants.EQUAL);

            // Only the story-view query selects EDRSuspiciousEvent, so in basic view this is null
            // and a new row is always made.
            Row suspRow = this.finalDO.getRow("EDRSuspiciousEvent", cSusUdid.and(cComponentId));

            // Story view with an empty finalDO does nothing here and leaves suspeciousEventId
            // null.
            if (!this.finalDO.isEmpty() || isBasicView()) {

                if (suspRow == null) {
                    suspRow = new Row("EDRSuspiciousEvent");
                    suspRow.set("COMPONENT_ID", this.componentId);
                    suspRow.set("EVENT_UUID", alertJson.getString("SuspEventUUID"));
                    suspRow.set("ATTACK_STATUS", alertJson.getInt("Status"));
                    suspRow.set("EVENT_STATUS", EDRSuspiciousAlertConstants.EVENT_STATUS_NEW);
                    // Priority 0 or absent is stored as 3; Severity is 2 when absent.
                    suspRow.set("PRIORITY_RATING", getSuspEventPriority(alertJson.optInt("Priority")));
                    suspRow.set("DETECTION_TIME", alertJson.getLong("DetectedTime"));
                    suspRow.set("REPORTED_TIME", alertJson.getLong("ReportingTime"));
                    suspRow.set("AGENT_ACTION", alertJson.getLong("ActionTaken"));
                    suspRow.set("RESTORE_POINT", alertJson.getLong("LastRestorePoint"));
                    suspRow.set("AGENT_RECORDED_TIME", alertJson.getLong("RecordedTime"));

                    if (detectionSrc == EDRSuspiciousAlertConstants.RANSOMWARE_ALERT) {
                        // The text is kept in suspReasonArray for the ransomware alert row and the
                        // incident remarks.
                        suspReasonArray = alertData.getJSONObject("RansomwareAlertData").optJSONArray("SuspMode").toString();
                        suspRow.set("SUSP_REASON", suspReasonArray);
                    }
                    suspRow.set("AVAILABLE_DATA", getAvailableData(alertJson.optString("DataLevel")));
                    suspRow.set("CUSTOMER_ID", this.customerID);
                    suspRow.set("TICKET_STATUS", 1);
                    suspRow.set("LAST_UPDATED_TIME", SyMUtil.getCurrentTime());
                    suspRow.set("SEVERITY", alertJson.optInt("Severity", 2));
                    this.finalDO.addRow(suspRow);
                    // The id is read back from the row now held in finalDO, for the link, mapping
                    // and alert-detail rows.
                    this.suspeciousEventId = this.finalDO.getRow("EDRSuspiciousEvent", (cSusUdid.and(cComponentId))).get("SUP_EVENT_ID");
                } else {
                    // A repeat keeps the stored detection, priority and times; only attack status,
                    // agent action and the data level are refreshed.
                    suspRow.set("ATTACK_STATUS", alertJson.getInt("Status"));
                    suspRow.set("AGENT_ACTION", alertJson.getLong("ActionTaken"));
                    suspRow.set("AVAILABLE_DATA", getAvailableData(alertJson.optString("DataLevel")));
                    this.finalDO.updateRow(suspRow);
                    this.suspeciousEventId = suspRow.get("SUP_EVENT_ID");
                    // Fills parentProcessIdMap from stored process rows, so events in this message
                    // can attach to processes saved earlier.
                    populateParentEventIdMap();
                }
            }
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while adding suspicious event ", e);
        }
    }

    /**
     * Maps 0, which optInt also returns for an absent key, to 3; any other value passes through,
     * e.g. 2 stays 2.
     */
    private int getSuspEventPriority(int priority) {
        if (priority == 0) {
            return 3;
        }
        return priority;
    }

    /**
     * Compares without regard to case; any other level, including a missing one, gives 0.
     */
    private int getAvailableData(String dataType) {
        int availableData = 0;
        if (dataType.equalsIgnoreCase("BasicLevel")) {
            availableData = EDRSuspiciousAlertConstants.BASIC_LEVEL;
        } else if (dataType.equalsIgnoreCase("StoryViewLevel")) {
            availableData = EDRSuspiciousAlertConstants.STORY_VIEW_LEVEL;
        }
        return availableData;

    }

    //update parent Event Id Map
    private void populateParentEventIdMap() {
        try {
            // Collects every process UUID the message names, then matches the stored
            // EDRProcessEvent rows for this component through the nested criteria built from that
            // list.
            List processIdToUUIDList = new ArrayList();
            Iterator keySet = this.processIdToUUIDJSON.keySet().iterator();

            while (keySet.hasNext()) {
                String key = (String) keySet.next();
                processIdToUUIDList.add(this.processIdToUUIDJSON.getString(key));
            }

            Criteria uuidCriteria = EDRDBUtil.getInstance().getNestedCriteria(processIdToUUIDList, "EDRProcessEvent", "PROCESS_UUID");
            Criteria cComponentId = new Criteria(new Column("EDRProcessEvent", "COMPONENT_ID"), this.componentId, QueryConstants.EQUAL);
            Iterator rows = this.finalDO.getRows("EDRProcessEvent", uuidCriteria.and(cComponentId));
            while (rows.hasNext()) {
                Row processRow = (Row) rows.next();
                // A later row with the same UUID replaces the earlier entry.
                parentProcessIdMap.put((String) processRow.get("PROCESS_UUID"), (Long) processRow.get("PROCESS_EVENT_ID"));
            }
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while adding suspicious event ", e);
        }
    }

    /**
     * Points the suspicious-event row in finalDO at processEventId and marks it as a critical
     * process; the row is changed in place and written with the rest of finalDO. Nothing changes
     * when finalDO is empty.
     */
    public void populateEDREventToProcessEvent(Object eventId, Object processEventId) {
        try {
            if (!this.finalDO.isEmpty()) {
                Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), this.message.messageBody.getString("SuspEventUUID"), QueryConstants.EQUAL, false);
                Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), this.componentId, QueryConstants.EQUAL);
                Row susEventRow = this.finalDO.getRow("EDRSuspiciousEvent", cSusUdid.and(cComponentId));
                susEventRow.set("PROCESS_EVENT_ID", processEventId);
                susEventRow.set("CRITICAL_PROCESS", true);
            }
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while populate EDREventToProcessEvent", e);
        }
    }

    /**
     * Finds the machine name through a managed component's RESOURCE_ID; returns null when nothing
     * matches or the query fails, since the exception is only logged.
     */
    public String getMachineNameFromComponentResourceId(Long resourceId) throws DataAccessException {
        String machineName = null;

        try {
            Table table = new Table("ManagedEDRComponent");
            SelectQuery sq = new SelectQueryImpl(table);

            Column col1 = new Column("ManagedEDRComponent", "COMPONENT_ID");
            Column col2 = new Column("ManagedEDRComponent", "RESOURCE_ID");
            Column col3 = new Column("Resource", "RESOURCE_ID");
            Column col4 = new Column("Resource", "NAME");

            ArrayList colList = new ArrayList();
            colList.add(col1);
            colList.add(col2);
            colList.add(col3);
            colList.add(col4);

            sq.addSelectColumns(colList);

            Join join1 = new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);

            sq.addJoin(join1);

            Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);

            sq.setCriteria(componentIdCriteria);

            DataObject DO = SyMUtil.getPersistence().get(sq);

            if (!DO.isEmpty()) {
                // Only the first Resource row is read.
                machineName = (String) DO.getFirstRow("Resource").get("NAME");
            }
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while getMachineNameFromComponent", e);

        }
        return machineName;
    }

    /**
     * The same lookup keyed by COMPONENT_ID; it is static and needs no message.
     */
    public static String getMachineNameFromComponent(Long componentId) throws DataAccessException {
        String machineName = null;

        try {
            Table table = new Table("ManagedEDRComponent");
            SelectQuery sq = new SelectQueryImpl(table);

            Column col1 = new Column("ManagedEDRComponent", "COMPONENT_ID");
            Column col2 = new Column("ManagedEDRComponent", "RESOURCE_ID");
            Column col3 = new Column("Resource", "RESOURCE_ID");
            Column col4 = new Column("Resource", "NAME");

            ArrayList colList = new ArrayList();
            colList.add(col1);
            colList.add(col2);
            colList.add(col3);
            colList.add(col4);

            sq.addSelectColumns(colList);

            Join join1 = new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);

            sq.addJoin(join1);

            Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);

            sq.setCriteria(componentIdCriteria);

            DataObject DO = SyMUtil.getPersistence().get(sq);

            if (!DO.isEmpty()) {
                machineName = (String) DO.getFirstRow("Resource").get("NAME");
            }
        } catch (Exception e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception while getMachineNameFromComponent", e);

        }
        return machineName;
    }

    private void postEventDataPopulationHandling(DataObject updatedDO) {
        try {
            // Notifications and story-view requests happen only for basic-view messages, after the
            // rows are stored.
            if (isBasicView()) {
                // The alert bean is built twice, once for the mail and once for the mobile
                // notification; the mail also gets the first incident id in the stored DataObject.
                if (checkEligibleForNotification(incidentTicketStatus)) {
                    EDRSuspEventAlertMail.getInstance().sendMail(componentId, addSuspAlertMail(), getIncidentId(updatedDO));
                    EDRAlertMobileAppNotificationHandler.getInstance().sendNotification(componentId, addSuspAlertMail());
                }

                Row suspEventRow = updatedDO.getRow("EDRSuspiciousEvent");
                // Example: a new incident has count 1 and triggers a request; an incident whose
                // stored count was 5 reaches 6 here and does not.
                if (suspEventRow != null && currentBasicViewCount <= MAX_AUTO_STORYVIEW_REQ) {
                    EDRSupEventDetailsHandler.getInstance().autoPopulateStoryView(suspEventRow);
                }

            }
            // Runs for either view whenever addOrUpdateIncident saw ticket status 2 or 3 or
            // created a true-positive incident.
            if (incidentTicketModified) {
                EDRIncidentUtil.getInstance().generateTicketProcess(customerID, ticketModifiedIncidentId, incidentTicketStatus);
            }
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAdvancedEventHandler", exp);
        }

    }

    /**
     * Reads the first MEEDRIncident row; a DataObject without one throws, and
     * postEventDataPopulationHandling logs it.
     */
    private Long getIncidentId(DataObject dataObject) throws DataAccessException {
        Row row = dataObject.getRow("MEEDRIncident");
        return row.getLong("INCIDENT_ID");
    }

    private Long getSuspProcessId(String suspSHA256) {
        return processIdMap.get(suspSHA256);
    }

    /**
     * Finds the agent id whose UUID equals the message's processUUID, decodes that process and
     * returns its SHA-256; as side effects it stores hash256 and commandLine for the mail bean,
     * event log and tracking data.
     */
    private String getSuspSHA256() throws InvalidProtocolBufferException {
        String suspSHA256 = "";
        String suspProcessUUID = message.processUUID;
        JSONObject processUUIDToString = message.messageBody.getJSONObject("ProcessUUIDtoString");
        Iterator keyItr = processUUIDToString.keys();
        String suspProcessUUIDKey = "";
        // Stops at the first matching UUID.
        while (keyItr.hasNext()) {
            String processUUIDKey = (String) keyItr.next();
            String processUUIDValue = processUUIDToString.getString(processUUIDKey);
            if (processUUIDValue.equals(suspProcessUUID)) {
                suspProcessUUIDKey = processUUIDKey;
                break;
            }
        }
        JSONObject processJSON = message.messageBody.getJSONObject("Process");
        byte[] processStr = Base64.getDecoder().decode(processJSON.getString(suspProcessUUIDKey));
        IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);

        String sha256 = processData.getSha256();
        suspSHA256 = sha256;
        this.hash256 = sha256;
        this.commandLine = processData.getCommandLine();
        return suspSHA256;
    }

    /**
     * Builds a new bean on each call from the message and the fields filled during processing,
     * marked as a new alert.
     */
    private EDRSuspEventAlertBean addSuspAlertMail() {
        EDRSuspEventAlertBean edrSuspEventAlertBean = new EDRSuspEventAlertBean();
        JSONObject alertJson = message.messageBody;
        edrSuspEventAlertBean.setDetectionSource(detectionSrc);
        edrSuspEventAlertBean.setImagePath(incidentName);
        edrSuspEventAlertBean.setProcessName(transformIncidentName(incidentName));
        edrSuspEventAlertBean.setCommandLine(commandLine);
        edrSuspEventAlertBean.setSha256(hash256);
        edrSuspEventAlertBean.setAgent_action(alertJson.getInt("ActionTaken"));
        edrSuspEventAlertBean.setAttack_status(alertJson.getInt("Status"));
        edrSuspEventAlertBean.setDetection_time(alertJson.getLong("DetectedTime"));
        edrSuspEventAlertBean.setReported_time(alertJson.getLong("ReportingTime"));
        if (detectionSrc == EDRSuspiciousAlertConstants.RANSOMWARE_ALERT) {
            // Ransomware uses the SuspMode array text, and getJSONArray throws when it is absent;
            // other sources get the text of an empty JSON array.
            edrSuspEventAlertBean.setSusp_reason(alertData.getJSONObject("RansomwareAlertData").getJSONArray("SuspMode").toString());
        } else {
            edrSuspEventAlertBean.setSusp_reason(new JSONArray().toString());//handle for other detection types
        }
        // The rating here is taken from Severity, through the same mapping that turns 0 into 3.
        edrSuspEventAlertBean.setPriority_rating(getSuspEventPriority(alertJson.optInt("Severity")));
        edrSuspEventAlertBean.setNewAlert(Boolean.TRUE);
        return edrSuspEventAlertBean;
    }

    //Incident table population and handling
    private void addOrUpdateIncident() {
        try {
            // Takes the first incident row for this customer in finalDO: in basic view an incident
            // of the same process, in story view the incident mapped to the stored suspicious
            // event.
            Row incidentRow = this.finalDO.getRow("MEEDRIncident", new Criteria(new Column("MEEDRIncident", "CUSTOMER_ID"), this.customerID, QueryConstants.EQUAL));
            // Any true-positive row means the process was confirmed before; only the basic-view
            // query selects that table.
            Row truePositiveRow = this.finalDO.getRow("EDRTruePositiveProcess");

            if (isBasicView() && incidentRow == null) {
                incidentRow = new Row("MEEDRIncident");
                if (detectionSrc == EDRSuspiciousAlertConstants.RANSOMWARE_ALERT) {
                    incidentRow.set("REMARKS", EDRSuspEventAlertMail.getInstance().getSuspReason(suspReasonArray));
                }
                // NAME is the file name of the image path, e.g. C:\Windows\System32\cmd.exe
                // becomes cmd.exe.
                incidentRow.set("NAME", transformIncidentName(this.incidentName));
                incidentRow.set("TYPE", alertData.getInt("DetectionSource"));
                incidentRow.set("FIRST_COMPONENT_ID", componentId);
                incidentRow.set("CUSTOMER_ID", this.customerID);
                incidentRow.set("PROCESS_ID", this.processId);
                this.currentBasicViewCount = STORYVIEW_REQ_DEFAULT;
                incidentRow.set("STORY_VIEW_COUNT", this.currentBasicViewCount);
                incidentRow.set("FIRST_OCCURRENCE_TIME", message.messageBody.getLong("DetectedTime"));
                incidentRow.set("LAST_OCCURRENCE_TIME", message.messageBody.getLong("DetectedTime"));
                incidentRow.set("ALERT_RAISED_TIME", SyMUtil.getCurrentTime());
                incidentRow.set("MULTIPLE_DETECTION_SOURCE", String.valueOf(detectionSrc));

                // Generates the row's values so INCIDENT_ID can be read at once for the mapping
                // row and the ticket call.
                DataAccess.generateValues(incidentRow);
                this.incidentId = incidentRow.get("INCIDENT_ID");

                // Status 1 for a new incident; 3 when the process already has a true-positive row,
                // which also sets the ticket fields for generateTicketProcess.
                if (truePositiveRow == null) {
                    incidentRow.set("TICKET_STATUS", 1);
                    incidentRow.set("INCIDENT_STATUS", 1);
                } else {
                    this.incidentTicketModified = true; //incident already exist as true positive
                    this.incidentTicketStatus = 3;
                    this.ticketModifiedIncidentId = (Long) this.incidentId;
                    incidentRow.set("TICKET_STATUS", 3);
                    incidentRow.set("INCIDENT_STATUS", 3);
                }
                this.finalDO.addRow(incidentRow);
            } else {
                this.incidentId = incidentRow.get("INCIDENT_ID");
                // The stored incident's NAME replaces the process image path, so mail and event
                // log use it.
                this.incidentName = (String) incidentRow.get("NAME");
                this.multipleDetectionSrc = incidentRow.getString("MULTIPLE_DETECTION_SOURCE");
                // Example: stored 1,3 with detectionSrc 2 becomes 1,3,2; with detectionSrc 3 it
                // stays 1,3.
                boolean isDetectionSrcAlreadyPresent = splitMultipleDetectionSrcString(multipleDetectionSrc);

                if (!isDetectionSrcAlreadyPresent) {
                    String multipleDetectionSrcString = multipleDetectionSrc.concat(",").concat(String.valueOf(detectionSrc));
                    incidentRow.set("MULTIPLE_DETECTION_SOURCE", multipleDetectionSrcString);
                }
                incidentRow.set("LAST_OCCURRENCE_TIME", message.messageBody.getLong("DetectedTime"));

                if (isBasicView()) {
                    // Only basic-view messages count towards STORY_VIEW_COUNT; the new value
                    // decides the automatic story-view request.
                    this.currentBasicViewCount = (Integer) incidentRow.get("STORY_VIEW_COUNT");
                    this.currentBasicViewCount++;
                    incidentRow.set("STORY_VIEW_COUNT", this.currentBasicViewCount);
                }

                // The stored status decides both notification, for 1 or 3, and ticket processing,
                // for 2 or 3.
                this.incidentTicketStatus = incidentRow.getInt("TICKET_STATUS");
                this.finalDO.updateRow(incidentRow);
                if (this.incidentTicketStatus == 2 || this.incidentTicketStatus == 3) {
                    this.incidentTicketModified = true;
                    this.ticketModifiedIncidentId = (Long) incidentRow.get("INCIDENT_ID");
                }
            }
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAdvancedEventHandler while addOrUpdateIncident", exp);
        }
    }

    /**
     * Returns the last path part: backslashes become slashes, and the split also breaks on the
     * pipe character in the class. Example: C:\Tools\a.exe gives a.exe; C:/dir/ gives dir, since
     * split drops trailing empty parts; null throws.
     */
    private String transformIncidentName(String incidentPath) {
        incidentPath = incidentPath.replace("\\", "/");
        String[] dirPath = incidentPath.split("[\\\\|/]");
        return dirPath[dirPath.length - 1];
    }

    /**
     * Exact token match with no trimming: for detectionSrc 3, 1,13 gives false, 1,3 gives true and
     * 1, 3 with a space gives false.
     */
    private boolean splitMultipleDetectionSrcString(String multipleDetectionSrc) {
        String[] multipleDetectionSrcStringArray = multipleDetectionSrc.split(",");
        return Arrays.asList(multipleDetectionSrcStringArray).contains(String.valueOf(detectionSrc));
    }

    //mapping Incident and Suspicious event alert in incidentAlert Mapping Table
    public void addIncidentAlert() {
        try {
            // Only basic-view messages add a mapping row, tying incidentId to suspeciousEventId
            // with the detection source as REASON; each one adds a row, even for an existing
            // incident.
            if (isBasicView()) {
                Row incidentAlertRow = new Row("EDRIncidentAlertMapping");
                incidentAlertRow.set("INCIDENT_ID", this.incidentId);
                incidentAlertRow.set("REASON", alertData.getInt("DetectionSource"));
                incidentAlertRow.set("ALERT_ID", this.suspeciousEventId);

                this.finalDO.addRow(incidentAlertRow);
            }
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAdvancedEventHandler while mapping incident to suspicious event", exp);
        }
    }

    private void populateProcessBehaviourData() {
        // Optional block keyed by agent process id; each entry's BehaviourList names a BehaviourId
        // and the telemetry event ids that showed it.
        if (message.messageBody.has("ProcessBehaviourData")) {
            this.processBehaviourObject = message.messageBody.getJSONObject("ProcessBehaviourData");

            try {
                Iterator<String> keys = processBehaviourObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    JSONArray behaviourListArray = processBehaviourObject.getJSONObject(key).getJSONArray("BehaviourList");
                    for (int i = 0; i < behaviourListArray.length(); i++) {

                        Long behaviourId = Long.parseLong(behaviourListArray.getJSONObject(i).getString("BehaviourId"));
                        // The id is replaced only after a successful IOA migration and only for
                        // ids the cache lists; otherwise the agent's id is stored.
                        if (EDRBehaviorHandler.getInstance().isEdrIOAMigrationSuccess() && edrIOAMap.containsKey(behaviourId.toString())) {
                            behaviourId = Long.parseLong(edrIOAMap.get(behaviourId.toString()));
                        }
                        JSONArray telemetryEventIdArray = behaviourListArray.getJSONObject(i).getJSONArray("TelemetryEventId");
                        for (int j = 0; j < telemetryEventIdArray.length(); j++) {

                            // Telemetry ids resolve through eventIdMap to the stored row id and
                            // type; an id with no entry gives null, the next line throws, and the
                            // catch below ends the rest of the behaviour pass.
                            JSONObject event = eventIdMap.get(Long.parseLong(telemetryEventIdArray.getString(j)));
                            Object storedEventId = event.get("EventId");

                            // The four-column match against finalDO covers stored rows and rows
                            // added earlier in this loop, so a behaviour repeated in the message
                            // or resent in story view is stored once.
                            Criteria processEventIdCriteria = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_EVENT_ID"), parentProcessIdMap.get(processIdToUUIDJSON.getString(key)), QueryConstants.EQUAL);
                            Criteria behaviourIdCriteria = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_BEHAVIOUR_ID"), behaviourId, QueryConstants.EQUAL);
                            Criteria eventIdCriteria = new Criteria(new Column("EDRProcessBehaviour", "EVENT_ID"), storedEventId, QueryConstants.EQUAL);
                            Criteria eventTypeCriteria = new Criteria(new Column("EDRProcessBehaviour", "EVENT_TYPE"), Integer.valueOf(event.getInt("EventType")), QueryConstants.EQUAL);

                            Criteria criteria = processEventIdCriteria.and(behaviourIdCriteria).and(eventIdCriteria).and(eventTypeCriteria);
                            Row processBehaviourRowInDO = this.finalDO.getRow("EDRProcessBehaviour", criteria);

                            if (processBehaviourRowInDO == null) {
                                Row processBehaviourRow = new Row("EDRProcessBehaviour");
                                // PROCESS_EVENT_ID comes from the owning process's UUID and is
                                // null when that process has no row.
                                processBehaviourRow.set("PROCESS_EVENT_ID", parentProcessIdMap.get(processIdToUUIDJSON.getString(key)));
                                processBehaviourRow.set("PROCESS_BEHAVIOUR_ID", behaviourId);
                                processBehaviourRow.set("EVENT_ID", storedEventId);
                                processBehaviourRow.set("EVENT_TYPE", event.getInt("EventType"));

                                this.finalDO.addRow(processBehaviourRow);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in populating ProcessBehaviourData", e);
            }
        }
    }

    private void populateAlertData() throws EDRMessageException {
        // Each supported source writes its own detail table; any other value throws
        // EDRMessageException, which populateEvent catches before the incident steps and the
        // write.
        switch (detectionSrc) {
            case EDRSuspiciousAlertConstants.RANSOMWARE_ALERT -> {
                populateRansomwareAlertData();
            }
            case EDRSuspiciousAlertConstants.BEHAVIOUR_ALERT -> {
                populateBehaviourAlertData();
            }
            case EDRSuspiciousAlertConstants.ML_ALERT -> {
                populateMLAlertData();
            }
            case EDRSuspiciousAlertConstants.THIRD_PARTY_AV_ALERT -> {
                populateThirdPartyAVAlertData();
            }
            default -> {
                throw new EDRMessageException("Not supported alert type");
            }
        }
    }

    private void populateRansomwareAlertData() {
        try {
            // Only the story-view query loads this row; in basic view it is null and a new row is
            // added instead.
            Row ransomwareRow = this.finalDO.getRow("EDRRansomwareAlert");
            JSONObject ransomwareAlertJson = this.alertData.getJSONObject("RansomwareAlertData");
            if (isBasicView()) {
                Row ransomwareAlertRow = new Row("EDRRansomwareAlert");

                ransomwareAlertRow.set("SUSP_EVENT_ID", this.suspeciousEventId);
                ransomwareAlertRow.set("SUSP_MODE", this.suspReasonArray);
                ransomwareAlertRow.set("TOTAL_FILES_ENCRYPTED", ransomwareAlertJson.optInt("TotalEncryptedFiles"));
                ransomwareAlertRow.set("CONFIDENCE", ransomwareAlertJson.optFloat("Confidence"));
                this.finalDO.addRow(ransomwareAlertRow);
                // Records the SHA-256, source name and SuspMode text through the EDR util API's
                // tracking log; hash256 is set because this runs in basic view.
                EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Suspicious SHA256 : {0} , Source : {1} , Other Info : {2}", new Object[]{this.hash256, "RansomwareAlertData", this.suspReasonArray});

            } else {
                // Story view only refreshes the encrypted-file count of the stored row.
                ransomwareRow.set("TOTAL_FILES_ENCRYPTED", ransomwareAlertJson.optInt("TotalEncryptedFiles"));
                this.finalDO.updateRow(ransomwareRow);
            }
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in updating RansomwareAlertData", exp);
        }
    }

    private void populateBehaviourAlertData() {
        try {
            // The detail row is written once, with the basic-view alert; story-view messages add
            // nothing here.
            if (isBasicView()) {
                JSONObject behaviourAlertJson = this.alertData.getJSONObject("BehaviourAlertData");
                Row behaviourAlertRow = new Row("EDRBehaviourAlert");

                behaviourAlertRow.set("SUSP_EVENT_ID", this.suspeciousEventId);
                behaviourAlertRow.set("ALERT_RULE_ID", behaviourAlertJson.optInt("AlertRuleId"));
                behaviourAlertRow.set("RULE_VERSION", behaviourAlertJson.optLong("RuleVersion"));
                this.finalDO.addRow(behaviourAlertRow);
                EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Suspicious SHA256 : {0} , Source : {1} , Other Info : {2}", new Object[]{this.hash256, "BehaviourAlertData", behaviourAlertJson.toString()});
            }
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in updating BehaviourAlertData", exp);
        }
    }

    private void populateMLAlertData() {
        try {
            // Same rule as behaviour alerts: only the basic-view message writes the ML detail row,
            // with version and confidence from MLAlertData.
            if (isBasicView()) {
                JSONObject mlAlertJson = this.alertData.getJSONObject("MLAlertData");
                Row mlAlertRow = new Row("EDRMLAlert");

                mlAlertRow.set("SUSP_EVENT_ID", this.suspeciousEventId);
                mlAlertRow.set("MODEL_VERSION", mlAlertJson.optLong("ModelVersion"));
                mlAlertRow.set("CONFIDENCE", mlAlertJson.optFloat("Confidence"));
                this.finalDO.addRow(mlAlertRow);
                EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Suspicious SHA256 : {0} , Source : {1} , Other Info : {2}", new Object[]{this.hash256, "MLAlertData", mlAlertJson.toString()});
            }
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in updating MLAlertData", exp);
        }
    }

    private void populateThirdPartyAVAlertData() {
        try {
            if (isBasicView()) {
                JSONObject thirdPartyAVAlertJson = this.alertData.getJSONObject("ThirdPartyAVAlertData");
                // DefenderAlertData is required, since getJSONObject throws when it is absent and
                // then no row is added; the other fields fall back to optInt, optLong and
                // optString defaults.
                JSONObject defenderAlertJson = thirdPartyAVAlertJson.getJSONObject("DefenderAlertData");
                Row thirdPartyAVAlertRow = new Row("EDRThirdPartyAVAlert");

                thirdPartyAVAlertRow.set("SUSP_EVENT_ID", this.suspeciousEventId);
                thirdPartyAVAlertRow.set("THIRD_PARTY_AV", thirdPartyAVAlertJson.optInt("ThirdPartyAV"));
                thirdPartyAVAlertRow.set("AV_DETECTION_TIME", thirdPartyAVAlertJson.optLong("AVDetectionTime"));
                thirdPartyAVAlertRow.set("THREAT_NAME", thirdPartyAVAlertJson.optString("ThreatName"));
                thirdPartyAVAlertRow.set("PRIOR_ACTION_TAKEN", thirdPartyAVAlertJson.optString("PriorActionTaken"));
                thirdPartyAVAlertRow.set("FILE_PATH", thirdPartyAVAlertJson.optString("FilePath"));
                thirdPartyAVAlertRow.set("DETECTION_ID", defenderAlertJson.optString("DetectionId"));
                thirdPartyAVAlertRow.set("DETECTION_TYPE", defenderAlertJson.optString("DetectionType"));
                thirdPartyAVAlertRow.set("DETECTION_USER", defenderAlertJson.optString("DetectionUser"));
                thirdPartyAVAlertRow.set("THREAT_CATEGORY", defenderAlertJson.optString("ThreatCategory"));
                thirdPartyAVAlertRow.set("THREAT_SOURCE", defenderAlertJson.optString("ThreatSource"));
                thirdPartyAVAlertRow.set("ORIGIN", defenderAlertJson.optString("Origin"));
                thirdPartyAVAlertRow.set("REMEDIATION_USER", defenderAlertJson.optString("RemediationUser"));
                this.finalDO.addRow(thirdPartyAVAlertRow);
            }
        } catch (Exception exp) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, "Exception occurred in updating ThirdPartyAVAlertData", exp);
        }
    }

    /**
     * Status 1 and 3 notify and 2 does not; addOrUpdateIncident sets 1 or 3 for a new incident and
     * copies TICKET_STATUS from an existing one.
     */
    private boolean checkEligibleForNotification(int incidentTicketStatus) {
        return incidentTicketStatus == 1 || incidentTicketStatus == 3;
    }
}
