/*
 * Wraps a task so its Parallelizer's pending count drops exactly once, whether the task returns or
 * throws. The task's result is discarded and any throwable is rethrown.
 */
package com.torlelin.device.ios;

import java.util.concurrent.Callable;

class ParallelTask implements Callable<Void> {
    final Parallelizer parallelizer;
    final Callable task;

    ParallelTask(Parallelizer parallelizer, Callable task) {
        this.parallelizer = parallelizer;
        this.task = task;
    }

    @Override
    public Void call() throws Exception {
        try {
            this.task.call();
            this.parallelizer.decrement();
            return null;
        } catch (Throwable th) {
            this.parallelizer.decrement();
            throw th;
        }
    }
}
