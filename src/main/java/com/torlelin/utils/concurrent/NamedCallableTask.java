package com.torlelin.utils.concurrent;

import java.util.concurrent.Callable;

/**
 * Runs a Callable with the worker thread tagged by the task name, as NamedRunnable does.
 */
class NamedCallableTask<T> implements Callable<T> {
    private final Callable<T> task;
    private final String name;

    NamedCallableTask(Callable<T> task, String name) {
        this.task = task;
        this.name = name;
    }

    @Override
    public T call() throws Exception {
        String orig = Thread.currentThread().getName();
        Thread.currentThread().setName(orig.replaceFirst("--.*$", "") + "--" + name);
        try {
            return task.call();
        } finally {
            Thread.currentThread().setName(orig);
        }
    }
}
