package com.me.edr.core.service;

import com.me.edr.core.util.EDRLogger;

import java.util.logging.Level;

/**
 * The on-premises EDR service, started and stopped by EDRCoreService.
 */
public class EDRServiceImpl extends EDRServiceInterface {

    @Override
    public void synchronousStart() throws Exception {
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRServiceImpl] EDR service started");
    }

    @Override
    public void synchronousStop() throws Exception {
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "[EDRServiceImpl] EDR service stopped");
    }
}
