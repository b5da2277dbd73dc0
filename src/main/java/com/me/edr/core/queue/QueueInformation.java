package com.me.edr.core.queue;

/**
 * The queue a message type is added to and the queue data type it is added with.
 */
public class QueueInformation {
    public String queueName;
    /**
     * Public and mutable; callers read the fields directly.
     */
    public int queueType;

    public QueueInformation(String queueName, int queueType) {
        this.queueName = queueName;
        this.queueType = queueType;
    }
}
