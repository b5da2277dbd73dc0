package com.me.edr.core.detectioncollector;

import com.me.devicemanagement.framework.server.collector.DataCollectorClient;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detectioncollector.scheduler.EDRDetectionCollectorConstants;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * The on-premises detection collector, loaded by key EDR_DETECTION_COLLECTOR_API.
 */
public class EDRDetectionCollectorImpl implements EDRDetectionCollectorInterface {

    /**
     * The installation's tracking id, made once and kept as a SyM parameter, so every post of this
     * server carries the same number.
     */
    @Override
    public synchronized String getMETrackID() throws Exception {
        // The lock keeps two first calls on this instance from each storing a different id.
        String meTrackID = SyMUtil.getSyMParameter(EDRDetectionCollectorConstants.ME_TRACKING_ID);
        if (meTrackID == null) {
            // Drawn from 1 to Long.MAX_VALUE - 1, so the id is never zero or negative.
            meTrackID = String.valueOf(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
            SyMUtil.updateSyMParameter(EDRDetectionCollectorConstants.ME_TRACKING_ID, meTrackID);
        }
        return meTrackID;
    }

    @Override
    public JSONObject getEnvSpecificData() throws Exception {
        return new JSONObject().put(EDRDetectionCollectorConstants.DETECTION_ENVIRONMENT, EDRDetectionCollectorConstants.EDR_OP);
    }

    /**
     * The records carry their own alertType; the second argument is only the batch number.
     */
    @Override
    public boolean postDataToExternalService(List<JSONObject> detectionList, int batch, String formName) throws Exception {
        // The client's result is returned as is, and the list is passed on without change.
        return DataCollectorClient.post(formName, batch, detectionList);
    }
}
