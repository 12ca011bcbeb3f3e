/*
 * Adapts a Runnable to a Callable that returns null, so it can be submitted where a Callable is
 * required.
 */
package com.torlelin.utils;

import java.util.concurrent.Callable;

final class RunnableCallable implements Callable<Object> {
    final Runnable runnable;

    RunnableCallable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public Object call() {
        runnable.run();
        return null;
    }
}
