// Stand-in for the host's queue consumer base.
package com.me.devicemanagement.framework.server.queue;

public abstract class DCQueueDataProcessor {
    public abstract void processData(DCQueueData dcQueueData);
}
