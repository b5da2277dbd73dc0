package com.me.edr.core.agenttoken.processor;

import com.me.edr.core.agenttoken.handler.EDRAgentTokenHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handles RefreshMaintenanceToken: the agent's new initialVector and hashCount replace the
 * component's token chain, and the reset status is the response.
 */
public class EDRAgentTokenResetProcessor implements EDRMessageInterface {

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        // The new initialVector and hashCount are read from the agent's message itself; the reset
        // status returned here is the response.
        return EDRAgentTokenHandler.getInstance().resetInitialVector(message);
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        // A failed refresh only logs here, so the stored token chain keeps its previous values.
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "Maintenance token refresh failed on the agent : {0}", message);
        // Null means no response body for a failure.
        return null;
    }
}
