// Stand-in for the host's queue constants.
package com.me.devicemanagement.framework.server.queue;

public interface DCQueueConstants {
}
