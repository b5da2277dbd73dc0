/*
 * Connects the EDR module to the server's service lifecycle. On create, it registers the EDR
 * Jersey controller supplier under the EDR API provider key and hands the data object to the EDR
 * service API. On start, it runs the startup tasks, starts the service API, then applies the ARW
 * license state. Stop and destroy forward straight to that same service API. Most startup work
 * (error codes, environment listeners, configuration handler) is skipped when the util API reports
 * that EDR tasks are not allowed.
 */
package com.me.edr.core.service;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.util.EDRConfHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.error.util.EDRApiErrorUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.jersey.EDRJerseyController;
import com.me.edr.jersey.EDRProvider;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.function.Supplier;
import java.util.logging.Level;

public class EDRCoreService extends AbstractServiceImpl {

    @Override
    public void synchronousCreate(DataObject dataObject) throws Exception {
        dataObject = coreCreateTasks(dataObject);
        // <Classname is EDRJerseyController>::<Returntype EDRJerseyController () >
        JerseyControllerLoader.getInstance().addControllerClasses(EDRProvider.EDRAPI, new Supplier[]{EDRJerseyController::EDRJerseyController});
        EDRApiFactoryProvider.getEDRServiceAPI().create(dataObject);
    }

    @Override
    public void synchronousStart() throws Exception {
        commonServerStartupTasks();
        // The service API starts only after the gated startup tasks, so error codes and listeners
        // are already in place. The ARW step that follows runs whatever the gate said.
        EDRApiFactoryProvider.getEDRServiceAPI().start();
        commonServePostStartupTasks();
    }

    @Override
    public void asynchronousStart() throws Exception {
    }
    @Override
    public void synchronousStop() throws Exception {
        EDRApiFactoryProvider.getEDRServiceAPI().stop();
    }

    @Override
    public void synchronousDestroy() throws Exception {
        EDRApiFactoryProvider.getEDRServiceAPI().destroy();
    }

    /**
     * Returns its argument unchanged; registering the controller supplier is its only effect.
     */
    private DataObject coreCreateTasks(final DataObject dataObject) {
        // Note the return dataObject is same as what is being passed.
        JerseyControllerLoader.getInstance().addControllerClasses(EDRProvider.EDRAPI, new Supplier[]{EDRJerseyController::EDRJerseyController});
        return dataObject;
    }

    private void commonServerStartupTasks() {
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "EDR Core Service Starts");
        // When this check fails, only the two log lines run and nothing is initialised.
        if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed()) {
            populateEDRApiErrorCodes();
            EDRApiFactoryProvider.getEDRUtilAPI().registerEnvSpecificListeners();
            EDRConfHandler.getInstance();/* instantiating the EDRConfHandler singleton on startup */
        }
        EDRLogger.COMMON_LOGGER.log(Level.INFO, "EDR Core Service Ends");
    }

    /**
     * Any exception is logged and swallowed, so a failed error-code population never stops the
     * listener registration or configuration setup that follow.
     */
    private void populateEDRApiErrorCodes(){
        try {
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "[Core Service] EDR APIError Codes population task initiated ");
            EDRApiErrorUtil errorUtil = new EDRApiErrorUtil();
            errorUtil.populateEDRApiErrorCodes();
        }catch (Exception exp){
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE , "[Core Service] Exception in EDR APIError Codes population " , exp);
        }finally {
            EDRLogger.COMMON_LOGGER.log(Level.INFO, "[Core Service] EDR APIError Codes population task completed ");
        }
    }
private void commonServePostStartupTasks() { /*Enabling or disabling ARW as per the license after start up*/
        EDRARWLicenseUtil.getInstance().enableOrDisableArw();
    }
}
