/*
 * Runs a task on its own thread, waits up to a timeout for its result, and records per key whether
 * the wait timed out. Each call first clears the key's flag and stores true for it on timeout.
 * getStatus maps a stored true to null, and a key with no flag to true.
 */
package com.torlelin.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeoutRunner {
    /**
     * Keyed by the caller's string; true marks a timed-out call, and false is stored only through
     * setStatusIfAbsent.
     */
    private static Map<String, Boolean> flags = new HashMap<String, Boolean>();

    public static void runWithTimeout(Runnable runnable,
                                      long timeout,
                                      TimeUnit timeUnit,
                                      String key) throws InterruptedException, ExecutionException, TimeoutException {
        callWithTimeout(new RunnableCallable(runnable), timeout, timeUnit, key);
    }

    /**
     * Returns true when no flag is stored, false when false is stored, and null when true is
     * stored, that is after a timeout.
     */
    public static Boolean getStatus(String key) {
        if (!flags.containsKey(key)) {
            return true;
        }
        if (!flags.get(key)) {
            return false;
        }
        return null;
    }

    public static void clearStatus(String key) {
        flags.remove(key);
    }

    public static void setStatusIfAbsent(String key, Boolean b) {
        if (!flags.containsKey(key)) {
            flags.put(key, b);
        }
    }

    /**
     * Creates a new single-thread executor per call; calling shutdown right after submit lets its
     * thread end once the task finishes. On timeout the task is not cancelled and keeps running in
     * the background.
     */
    public static <T> T callWithTimeout(Callable<T> callable,
                                        long timeout,
                                        TimeUnit timeUnit,
                                        String key) throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> future = executor.submit(callable);
        executor.shutdown(); // This does not cancel the already-scheduled task.
        try {
            clearStatus(key);
            return future.get(timeout, timeUnit);
        } catch (TimeoutException e) {
            setStatusIfAbsent(key, true);
            throw e;
        } catch (ExecutionException e) {
            // An Error from the task is rethrown as it is, an Exception keeps its
            // ExecutionException wrapper, and any other Throwable is wrapped in
            // IllegalStateException.
            Throwable t = e.getCause();
            if (t instanceof Error) {
                throw (Error) t;
            } else if (t instanceof Exception) {
                throw e;
            } else {
                throw new IllegalStateException(t);
            }
        }
    }
}
