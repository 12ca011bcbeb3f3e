package com.torlelin.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs tasks one at a time in the background; a task still waiting when a newer one arrives is
 * dropped, so only the latest request runs next.
 */
public class LatestTaskExecutor implements Executor {
    private final AtomicReference<Runnable> pending = new AtomicReference<>();
    private final AtomicBoolean draining = new AtomicBoolean(false);

    @Override
    public void execute(Runnable task) {
        pending.set(task);
        if (draining.compareAndSet(false, true)) {
            TaskExecutor.getInstance().submit("Latest task", this::drain);
        }
    }

    private void drain() {
        try {
            Runnable next;
            while ((next = pending.getAndSet(null)) != null) {
                next.run();
            }
        } finally {
            draining.set(false);
            // A task set after the last check but before the flag was cleared starts a new drain.
            if (pending.get() != null && draining.compareAndSet(false, true)) {
                TaskExecutor.getInstance().submit("Latest task", this::drain);
            }
        }
    }
}
