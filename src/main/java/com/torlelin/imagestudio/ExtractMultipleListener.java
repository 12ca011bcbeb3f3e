package com.torlelin.imagestudio;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads that collect network traffic, so they never keep the program alive.
 */
class ExtractMultipleListener implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "NetworkTrafficCollector-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
