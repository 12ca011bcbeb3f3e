/*
 * Base for tasks that rename the running thread for the length of innerRun, then restore its
 * original name even when innerRun throws.
 */
package com.torlelin.utils.concurrent;

public abstract class NamedRunnable implements Runnable {

    private final String name;

    protected NamedRunnable(String name) {
        this.name = name;
    }

    @Override
    public final void run() {
        // The replaceFirst strips any earlier "--" suffix, so a thread named "worker--old" becomes
        // "worker--new" rather than piling up suffixes.
        String orig = Thread.currentThread().getName();
        // tag the worker thread with the task name while it runs
        Thread.currentThread().setName(orig.replaceFirst("--.*$", "") + "--" + name);
        try {
            innerRun();
        } finally {
            Thread.currentThread().setName(orig);
        }
    }

    protected abstract void innerRun();
}
