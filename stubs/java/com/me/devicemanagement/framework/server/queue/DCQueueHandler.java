// Stand-in for the host's queues: one worker thread per queue hands each item to the consumer that the module's queue settings name.
package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.framework.start.ServerStart;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {

    private static final Logger LOGGER = Logger.getLogger("DCQueueHandler");
    private static final Map<String, ExecutorService> WORKERS = new ConcurrentHashMap<>();
    private static Properties consumers;

    private static synchronized String consumerOf(String queueName) throws Exception {
        if (consumers == null) {
            consumers = ServerStart.settings("queues");
        }
        return consumers.getProperty(queueName);
    }

    public static void addToQueue(String queueName, DCQueueData data, String rawData) throws Exception {
        String consumer = consumerOf(queueName);
        if (consumer == null) {
            throw new IllegalStateException("No consumer for queue " + queueName);
        }
        DCQueueDataProcessor processor = (DCQueueDataProcessor) Class.forName(consumer).getDeclaredConstructor().newInstance();
        if (data.queueData == null) {
            data.queueData = rawData;
        }
        WORKERS.computeIfAbsent(queueName, q -> Executors.newSingleThreadExecutor()).submit(() -> {
            try {
                processor.processData(data);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Queue " + queueName + " failed", t);
            }
        });
    }

    /** Waits until every queue has run what it was given; used at stop. */
    public static void drain() throws InterruptedException {
        for (Map.Entry<String, ExecutorService> worker : WORKERS.entrySet()) {
            ExecutorService old = WORKERS.remove(worker.getKey());
            old.shutdown();
            old.awaitTermination(30, TimeUnit.SECONDS);
        }
    }
}
