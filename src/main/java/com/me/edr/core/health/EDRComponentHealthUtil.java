/*
 * Records that a component made contact by setting LAST_CONTACT_TIME in its
 * EDRComponentHealthTrackingInfo row to the current time. Callers get the shared instance from
 * getInstance. updateComponentContact is protected, so only this package or subclasses can call
 * it.
 */
package com.me.edr.core.health;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

public class EDRComponentHealthUtil {

    private static EDRComponentHealthUtil util;


    /**
     * Builds the instance on the first call and returns that same object on later calls.
     */
    public static EDRComponentHealthUtil getInstance() {
        if (util == null) {
            util = new EDRComponentHealthUtil();
        }
        return util;
    }

    /**
     * Changes only rows whose COMPONENT_ID equals componentId. Any exception is logged with its
     * stack trace to the component registration logger and replaced by an EDRMessageException that
     * carries only a message, not the cause.
     */
    protected void updateComponentContact(final Long componentId) throws EDRMessageException {
        try {
            final UpdateQuery uQuery = new UpdateQueryImpl("EDRComponentHealthTrackingInfo");
            uQuery.setCriteria(new Criteria(new Column("EDRComponentHealthTrackingInfo", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
            uQuery.setUpdateColumn("LAST_CONTACT_TIME", SyMUtil.getCurrentTime());

            SyMUtil.getPersistence().update(uQuery);
        } catch (final Exception e) {
            EDRLogger.COMPONENT_REGISTRATION.log(Level.SEVERE, "Exception while updating health", e);
            throw new EDRMessageException("Exception while component health update");
        }
    }


}
