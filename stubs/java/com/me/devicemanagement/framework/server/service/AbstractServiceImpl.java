// Stand-in for the host's service base: the lifecycle calls the host makes on a module service.
package com.me.devicemanagement.framework.server.service;

import com.adventnet.persistence.DataObject;

public abstract class AbstractServiceImpl {

    public void create(DataObject dataObject) throws Exception {
        synchronousCreate(dataObject);
    }

    public void start() throws Exception {
        synchronousStart();
        asynchronousStart();
    }

    public void stop() throws Exception {
        synchronousStop();
    }

    public void destroy() throws Exception {
        synchronousDestroy();
    }

    public void synchronousCreate(DataObject dataObject) throws Exception {
    }

    public void synchronousStart() throws Exception {
    }

    public void asynchronousStart() throws Exception {
    }

    public void synchronousStop() throws Exception {
    }

    public void synchronousDestroy() throws Exception {
    }
}
