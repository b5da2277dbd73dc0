package com.me.edr.core.service;

import com.me.edr.core.detection.handler.EDRBehaviorHandler;
import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

/**
 * The on-premises EDR service, started and stopped by EDRCoreService.
 */
public class EDRServiceImpl extends EDRServiceInterface {

    /**
     * A throw from here reaches EDRCoreService, but the IOA load logs its failures itself.
     */
    @Override
    public void synchronousStart() throws Exception {
        // On premises the IOA catalogue is the conf/EDR/behaviourData.json shipped with the server,
        // which changes only with the server, so it is loaded at start (false: not a downloaded
        // client-data file). The tables are only rewritten when the file's version differs from the
        // stored IOAFileVersion; failures are logged inside.
        EDRBehaviorHandler.getInstance().addOrUpdateIOA(false);
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRServiceImpl] EDR service started");
    }

    /**
     * Stopping holds nothing to release; only the log line is written.
     */
    @Override
    public void synchronousStop() throws Exception {
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRServiceImpl] EDR service stopped");
    }
}
