// Stand-in for the host's queue item.
package com.me.devicemanagement.framework.server.queue;

import java.util.Map;

public class DCQueueData {
    public int queueDataType;
    public Object queueData;
    public long postTime;
    public String fileName;
    public boolean isAgentQueue;
    public String requestURI;
    public String contentType;
    public String servletContextPath;
    public Map queueExtnTableData;
    public Long resourceId;
}
