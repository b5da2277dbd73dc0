/*
 * Logs component health messages: a success message's body fields are written as one tab-separated
 * INFO line to the health logger, and nothing else is stored. Both handlers return null, and
 * failure messages are ignored.
 */
package com.me.edr.core.health;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

public class EDRComponentHealthHandler implements EDRMessageInterface {

    /**
     * DB_SIZE here is "LocalDBSize", which matches OLD_DB_SIZE rather than DB_SIZE in
     * EDRHealthTrackingConstants.
     */
    private static final String CPU_CONSUMPTION = "AvgCPUConsumption";
    private static final String MEMORY_USAGE = "AvgMemoryUsage";
    private static final String DB_SIZE = "LocalDBSize";
    private static final String CRASH_COUNT = "CrashedCount";


    @Override
    public JSONObject processSuccessMessage(final EDRMessage message) throws EDRMessageException {
        // optString returns an empty string for a missing key, so a body without some fields still
        // logs, as in "CPU 5\tmemory \tdb size \tcrash \t".
        EDRLogger.HEALTH_LOGGER.log(Level.INFO, "CPU " + message.messageBody.optString(CPU_CONSUMPTION)
                + "\tmemory " + message.messageBody.optString(MEMORY_USAGE)
                + "\tdb size " + message.messageBody.optString(DB_SIZE)
                + "\tcrash " + message.messageBody.optString(CRASH_COUNT) + "\t");
        return null;
    }

    @Override
    public JSONObject processFailureMessage(final EDRMessage message) throws EDRMessageException {
        return null;
    }
}
