/*
 * Queues commands for component agents in EDRComponentCommand and delivers them on check-in.
 * addCommand stores a row with the command type and its JSON data as text, then wakes the agent;
 * processCommand, run on each check-in, first passes the message to EDRMessageHandler, then
 * takePendingCommands reads that component's rows in ascending COMMAND_ID order and deletes
 * exactly the ids it read. addCommandUsingSuspId and addAdvancedDataCommand build the one command
 * type defined here, a request for an event's story-view data. The table is the only state shared
 * between adding and handing out.
 */
package com.me.edr.core.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.EDRCommandBean;
import com.me.edr.core.addon.handler.EDRCoreAddonHandler;
import com.me.edr.core.agentwakeup.handler.EDRAgentWakeUpHandler;
import com.me.edr.core.agentwakeup.model.EDRAgentWakeUpBean;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.edr.core.detection.handler.EDRSuspiciousAlertConstants;
import com.me.edr.core.message.EDRMessageConstants;
import com.me.edr.core.message.EDRMessageHandler;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the commands for each component's agent in EDRComponentCommand, wakes the agent when one
 * is added and hands them out, oldest first, in the answer to the agent's next check-in.
 */
public class EDRCommandHandler {

    /**
     * Command type the agent receives for a story-view data request; COMMAND_ADDED is what
     * addCommandUsingSuspId returns once the command is queued.
     */
    private static final String ADVANCED_DATA_COMMAND = "AdvancedData";
    private static final String COMMANDS = "Commands";
    private static final int COMMAND_ADDED = 1;
    private static final String TABLE = "EDRComponentCommand";
    /**
     * Created lazily and without synchronization; the handler has no instance fields, so a second
     * instance made by a race behaves the same.
     */
    private static EDRCommandHandler commandHandler = null;

    public static EDRCommandHandler getInstance() {
        if (commandHandler == null) {
            commandHandler = new EDRCommandHandler();
        }
        return commandHandler;
    }

    /**
     * Answers one agent check-in: the message is processed, then the commands waiting for the
     * checking-in component are added to the answer under "Commands" and removed from the table.
     */
    public JSONObject processCommand(JSONObject requestData, Long customerId) {
        JSONObject responseJSON = new EDRMessageHandler().processEDRMessage(requestData, customerId);
        // optLong gives 0 when the request carries no component id, so such a check-in gets the
        // message response without any commands.
        long componentId = requestData.optLong(EDRMessageConstants.COMPONENT_ID);
        if (componentId != 0L) {
            // A failure while reading or deleting is logged and swallowed so the check-in still
            // gets its message response; rows that were not deleted stay in the table and are
            // offered again at the next check-in.
            try {
                JSONArray commands = takePendingCommands(componentId, customerId);
                // The Commands key is left out entirely when nothing is pending, rather than sent
                // as an empty array.
                if (commands.length() > 0) {
                    responseJSON.put(COMMANDS, commands);
                }
            } catch (Exception exp) {
                EDRLogger.CHECK_IN_LOGGER.log(Level.SEVERE, "Exception while handing out the commands of component " + componentId, exp);
            }
        }
        return responseJSON;
    }

    /**
     * Asks the agent of the event's component for the event's story-view data. Throws when the
     * customer has no suspicious event with this id.
     */
    public int addCommandUsingSuspId(EDRCommandBean commandBean, Long eventId, Long customerId) throws Exception {
        // Matching on both event id and customer keeps a request from queuing a command against
        // another customer's event.
        Criteria eventCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), eventId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("EDRSuspiciousEvent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        Row eventRow = SyMUtil.getPersistence().get("EDRSuspiciousEvent", eventCriteria).getRow("EDRSuspiciousEvent");
        // getRow gives null when the criteria matched no row, which is turned into an exception
        // here.
        if (eventRow == null) {
            throw new Exception("No suspicious event " + eventId + " for customer " + customerId);
        }
        JSONObject suspiciousEvent = new JSONObject();
        suspiciousEvent.put("suspEventID", eventRow.get("SUP_EVENT_ID"));
        suspiciousEvent.put("SuspEventUUID", eventRow.get("EVENT_UUID"));
        suspiciousEvent.put("componentId", eventRow.get("COMPONENT_ID"));
        // The event's data availability is set to in progress before the command is queued.
        EDRSupEventDetailsHandler.getInstance().updateDataAvailabilityToInProgress(eventId);
        addAdvancedDataCommand(suspiciousEvent, customerId);
        return COMMAND_ADDED;
    }

    /**
     * Adds a command asking the agent for the story-view level data of one suspicious event,
     * given as {suspEventID, SuspEventUUID, componentId}.
     */
    public void addAdvancedDataCommand(JSONObject suspiciousEvent, Long customerId) throws Exception {
        // Only the listed keys are copied into a new object, so adding the data level leaves the
        // caller's JSON unchanged; {suspEventID, SuspEventUUID, componentId} becomes those three
        // keys plus the data level.
        JSONObject commandData = new JSONObject(suspiciousEvent, JSONObject.getNames(suspiciousEvent));
        commandData.put(EDRSuspiciousAlertConstants.DATA_LEVEL, EDRSuspiciousAlertConstants.STORY_VIEW_LEVEL_STR);
        // getLong throws when componentId is missing or not numeric, so no row is written in that
        // case.
        addCommand(suspiciousEvent.getLong("componentId"), customerId, ADVANCED_DATA_COMMAND, commandData);
    }

    public void addCommand(Long componentId, Long customerId, String commandType, JSONObject commandData) throws Exception {
        // The command data is stored as JSON text and parsed back into an object when handed out.
        Row commandRow = new Row(TABLE);
        commandRow.set("COMPONENT_ID", componentId);
        commandRow.set("CUSTOMER_ID", customerId);
        commandRow.set("COMMAND_TYPE", commandType);
        commandRow.set("COMMAND_DATA", commandData.toString());
        commandRow.set("ADDED_TIME", SyMUtil.getCurrentTime());
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(commandRow);
        SyMUtil.getPersistence().add(dataObject);
        EDRLogger.CHECK_IN_LOGGER.log(Level.INFO, "Command {0} added for component {1}: {2}", new Object[]{commandType, componentId, commandData});
        // The agent is woken so that it checks in and takes the command.
        EDRAgentWakeUpBean wakeUpBean = new EDRAgentWakeUpBean();
        wakeUpBean.setComponent_id(componentId);
        // Only the component id is set on the wake-up bean; its resource id stays null.
        List wakeUpList = new ArrayList();
        wakeUpList.add(wakeUpBean);
        EDRAgentWakeUpHandler.getInstance().invokeAgentNotificationProcess(Collections.singletonList(componentId), wakeUpList,
                EDRCoreAddonHandler.getInstance().getAddonApplicationName(), customerId);
    }

    /**
     * Reads and removes in one pass: each row found becomes {CommandId, CommandType, CommandData}
     * in ascending COMMAND_ID order, and then only those ids are deleted, so a command added
     * between the read and the delete is kept for the next check-in.
     */
    private JSONArray takePendingCommands(Long componentId, Long customerId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table(TABLE));
        query.addSelectColumn(new Column(TABLE, "*"));
        query.setCriteria(new Criteria(new Column(TABLE, "COMPONENT_ID"), componentId, QueryConstants.EQUAL)
                .and(new Criteria(new Column(TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
        query.addSortColumn(new SortColumn(new Column(TABLE, "COMMAND_ID"), true));
        DataObject dataObject = SyMUtil.getPersistence().get(query);
        JSONArray commands = new JSONArray();
        List<Long> commandIds = new ArrayList<>();
        for (Iterator rows = dataObject.getRows(TABLE); rows.hasNext();) {
            Row row = (Row) rows.next();
            JSONObject command = new JSONObject();
            command.put("CommandId", row.get("COMMAND_ID"));
            command.put("CommandType", row.get("COMMAND_TYPE"));
            // COMMAND_DATA holds the JSONObject text written by addCommand; text that does not
            // parse throws here and aborts the whole hand-out before anything is deleted.
            command.put("CommandData", new JSONObject((String) row.get("COMMAND_DATA")));
            commands.put(command);
            commandIds.add((Long) row.get("COMMAND_ID"));
        }
        // The delete is skipped when nothing was read, so no IN criterion is built on an empty
        // list.
        if (!commandIds.isEmpty()) {
            DeleteQuery deleteQuery = new DeleteQueryImpl(TABLE);
            deleteQuery.setCriteria(new Criteria(new Column(TABLE, "COMMAND_ID"), commandIds.toArray(), QueryConstants.IN));
            SyMUtil.getPersistence().delete(deleteQuery);
        }
        return commands;
    }
}
