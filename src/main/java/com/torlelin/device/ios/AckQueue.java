/*
 * Sends acknowledgement messages from a bounded queue on one background daemon thread, which the
 * constructor creates, names with a counter shared by all instances and starts with this queue and
 * the output stream. Callers hand messages to enqueue, which waits in 100 ms steps for free space
 * and gives up once the worker is no longer alive. stop raises the shared stopped flag and then
 * queues one more message, so anything that takes that message already sees the flag set.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class AckQueue {
    public AckQueue(final int capacity, final DataOutputStream out) {
        this.queue = new ArrayBlockingQueue<AckMessage>(capacity);
        worker = new AckSenderThread(this,
                "AckOrHashMgmtQueue#" + Integer.toString(threadCounter.getAndIncrement()),
                out);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.setDaemon(true);
        worker.start();
    }

    public void stop() {
        stopped.set(true);
        enqueue(new NoOpSender(this));
    }

    public void enqueue(final AckMessage ackMessage) {
        try {
            // Each failed offer waits 100 ms, then checks the worker; while the worker lives the
            // call keeps waiting, so a full queue blocks the caller, while a dead worker means the
            // message is logged and dropped.
            while (!queue.offer(ackMessage, 100, TimeUnit.MILLISECONDS)) {
                if (!worker.isAlive()) {
                    logger.error("AckOrHashMgmtQueue worker is no longer running, message dropped");
                    return;
                }
            }
        } catch (InterruptedException ex) {
            logger.error("AckOrHashMgmtQueue.addSender() has been interrupted",
                    ex);
        }
    }

    static com.torlelin.logging.STLogger logger = com.torlelin.logging.STLogger.forClass(
            AckQueue.class).scoped("valeria");
    final BlockingQueue<AckMessage> queue;
    final AtomicBoolean stopped = new AtomicBoolean(false);
    private static AtomicInteger threadCounter = new AtomicInteger(0);
    private final Thread worker;
}
