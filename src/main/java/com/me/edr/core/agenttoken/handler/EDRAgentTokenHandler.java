/*
 * Keeps per-component token state in the EDRServerToken table and uses EDRAgentTokenGenerator to
 * issue and check tokens. That state is the starting string in AGENT_MESSAGE, CURRENT_HASH_COUNT,
 * MAX_HASH_COUNT, and the last issued token in CURRENT_HASH_MESSAGE. getAgentToken hashes the
 * stored string CURRENT_HASH_COUNT times and records the result. An acknowledgement echoing that
 * token lowers the count by one, so the next token issued is the earlier value in the chain.
 * resetAgentToken looks up a presented token anywhere in the chain up to MAX_HASH_COUNT and stores
 * its index as the count, while resetInitialVector replaces the starting string and both counts
 * from a message.
 */
package com.me.edr.core.agenttoken.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.agenttoken.bean.EDRServerTokenBean;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.util.EDRLogger;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRAgentTokenHandler {
	private static EDRAgentTokenHandler instance = null;

	// json data constants
	private static final String AGENT_TOKEN = "agentToken";
	private static final String TOKEN_RESET_STATUS = "tokenResetStatus";
	private static final String RESET_SUCCESS = "resetSuccess";
	private static final String RESET_FAILURE = "resetFailure";

	private static final String AGENT_SECRET_RESET = "agentSecretReset";
	
	public static final String INITIAL_VECTOR = "initialVector";
	public static final String HASH_COUNT = "hashCount";

	public static EDRAgentTokenHandler getInstance() {
		if (instance == null) {
			instance = new EDRAgentTokenHandler();
		}
		return instance;
	}

	public Map getAgentToken(Long componentId) {
		Map agentTokenMap = new HashMap();
		EDRServerTokenBean serverTokenBean = getComponentHashDetails(componentId);
		String agentToken = EDRAgentTokenGenerator.getInstance().getInitialVectorToken(serverTokenBean.getInitialVector(),
																serverTokenBean.getHashCount());
		agentTokenMap.put(AGENT_TOKEN, agentToken);
		// Recording the issued token lets tokenAcknowledgementUpdate reject an acknowledgement
		// that does not echo this exact value.
		updateCurrentToken(componentId, agentToken);
		return agentTokenMap;
	}

	public Map resetAgentToken(Long componentId, Map tokenDetailsMap) {
		Map resetStatusMap = new HashMap();
		String currentAgentToken = (String) tokenDetailsMap.get(AGENT_TOKEN);
		EDRServerTokenBean serverTokenBean = getComponentHashDetails(componentId);
		//using max hash count to search the whole hash chain for the token.
		Integer currentHashCount = EDRAgentTokenGenerator.getInstance().getCurrentTokenHashCount(serverTokenBean.getInitialVector(), 
										serverTokenBean.getMaxHashCount(), currentAgentToken);
		if (currentHashCount != null) {
			resetStatusMap.put(TOKEN_RESET_STATUS, RESET_SUCCESS);
			// A match at zero-based index k means the token took k + 1 hashes, so storing k makes
			// the next getAgentToken return the value whose hash is the presented token.
			hashCountReset(componentId, currentHashCount);
		} else {
			resetStatusMap.put(TOKEN_RESET_STATUS, RESET_FAILURE);
		}
		return resetStatusMap;
	}

	public Map updateTokenUsageAcknowledge(Long componentId, Map usedTokenMap) throws APIException {
		// A missing agentToken key passes null as the used token.
		return tokenAcknowledgementUpdate(componentId, (String) usedTokenMap.get(AGENT_TOKEN));
	}

	/**
	 * Missing message fields fall back to optString's empty string and optInt's 0; both counts get
	 * the same value, so the chain restarts from its full length and the recorded token is
	 * cleared.
	 */
	public JSONObject resetInitialVector(EDRMessage message) {
		JSONObject resetStatusJSON = new JSONObject();
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("EDRServerToken");
			updateQuery.setCriteria(getAgentTokenCriteria(message.componentId));
			updateQuery.setUpdateColumn("AGENT_MESSAGE", message.messageBody.optString(EDRAgentTokenHandler.INITIAL_VECTOR));
			updateQuery.setUpdateColumn("CURRENT_HASH_COUNT", message.messageBody.optInt(EDRAgentTokenHandler.HASH_COUNT));
			updateQuery.setUpdateColumn("MAX_HASH_COUNT", message.messageBody.optInt(EDRAgentTokenHandler.HASH_COUNT));
			updateQuery.setUpdateColumn("CURRENT_HASH_MESSAGE", null);
			SyMUtil.getPersistence().update(updateQuery);
			resetStatusJSON.put(AGENT_SECRET_RESET, RESET_SUCCESS);
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentTokenGenerator", exp);
			resetStatusJSON.put(AGENT_SECRET_RESET, RESET_FAILURE);
		}
		return resetStatusJSON;
	}

	private EDRServerTokenBean getComponentHashDetails(Long componentId) {
		EDRServerTokenBean tokenBean = new EDRServerTokenBean();
		try {

			DataObject dataObj = SyMUtil.getPersistence().get("EDRServerToken", getAgentTokenCriteria(componentId));

			if (!dataObj.isEmpty()) {
				Row row = dataObj.getRow("EDRServerToken");
				tokenBean.setInitialVector((String) row.get("AGENT_MESSAGE"));
				// If no row matches or the lookup fails, the bean is returned with its fields left
				// unset by this method.
				tokenBean.setHashCount(row.getInt("CURRENT_HASH_COUNT"));
				tokenBean.setMaxHashCount(row.getInt("MAX_HASH_COUNT"));
			}
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentTokenGenerator", exp);
		}
		return tokenBean;
	}

	private Map tokenAcknowledgementUpdate(Long componentId, String usedToken) throws APIException {
		Map tokenAcknowledgeMap = new HashMap();
		try {
			DataObject dataObj = SyMUtil.getPersistence().get("EDRServerToken", getAgentTokenCriteria(componentId));

			if (!dataObj.isEmpty()) {
				Row row = dataObj.getRow("EDRServerToken");
				int hashCount = row.getInt("CURRENT_HASH_COUNT");
				String currentDBToken = row.getString("CURRENT_HASH_MESSAGE");
				// A mismatch raises APIException, which the catch below rethrows so the generic
				// handler does not turn it into a logged error.
				if (!currentDBToken.equals(usedToken)) {
					throw new APIException("GENERIC0002", "Used Token doesn't match");
				}
				// The count stops at 0, so for example 3 becomes 2 after one acknowledgement; at
				// 0, getAgentToken hashes zero times and returns the stored starting string
				// itself.
				if (hashCount > 0) {
					row.set("CURRENT_HASH_COUNT", hashCount - 1);
				}
				row.set("LAST_UPDATE_TIME", SyMUtil.getCurrentTime());
				dataObj.updateRow(row);
				SyMUtil.getPersistence().update(dataObj);
				// The status is set only when a row exists; with no row, or on any non-API
				// exception, an empty map is returned.
				tokenAcknowledgeMap.put("acknowledgementStatus", "success");
			}
		} catch (APIException apiEx) {
			throw apiEx;
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentTokenGenerator", exp);
		}
		return tokenAcknowledgeMap;
	}
	
	private void updateCurrentToken(Long componentId, String currentHashToken) {
		try {
			DataObject dataObj = SyMUtil.getPersistence().get("EDRServerToken", getAgentTokenCriteria(componentId));

			if (!dataObj.isEmpty()) {
				Row row = dataObj.getRow("EDRServerToken");
				row.set("CURRENT_HASH_MESSAGE", currentHashToken);
				dataObj.updateRow(row);
				SyMUtil.getPersistence().update(dataObj);
			}
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentTokenGenerator", exp);
		}
	}

	private void hashCountReset(Long componentId, int hashCount) {
		try {
			DataObject dataObj = SyMUtil.getPersistence().get("EDRServerToken", getAgentTokenCriteria(componentId));
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getRow("EDRServerToken");
				row.set("CURRENT_HASH_COUNT", hashCount);
				row.set("LAST_UPDATE_TIME", SyMUtil.getCurrentTime());
				dataObj.updateRow(row);
			}
			// The update runs whether or not a row was found.
			SyMUtil.getPersistence().update(dataObj);
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentTokenHandler", exp);
		}
	}

	/**
	 * Every read and update in this class selects the EDRServerToken row by COMPONENT_ID with this
	 * criteria.
	 */
	private Criteria getAgentTokenCriteria(Long componentId) {
		return new Criteria(new Column("EDRServerToken", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
	}
}
