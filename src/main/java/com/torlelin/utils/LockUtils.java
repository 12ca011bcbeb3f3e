package com.torlelin.utils;

import java.util.concurrent.locks.Lock;

/**
 * Runs code while holding a lock.
 */
public class LockUtils {

    public static void runLocked(Lock lock, Runnable runnable) {
        lock.lock();
        try {
            runnable.run();
        } finally {
            lock.unlock();
        }
    }
}
