package com.torlelin.utils.concurrent;

import java.lang.ref.Reference;

/**
 * Blocks on the queue of unreachable processes and drops their entries from the running map.
 */
class ProcessReaper extends NamedRunnable {
    final TaskExecutor owner;

    public ProcessReaper(TaskExecutor taskExecutor) {
        super("Running Processes Monitor");
        owner = taskExecutor;
    }

    @Override
    protected void innerRun() {
        try {
            while (true) {
                Reference<?> reference;
                // Blocks until a reference is enqueued.
                reference = owner.deadProcessQueue.remove();
                // Removing it keeps the running map from growing with every registered process.
                ProcessHandle process = owner.runningProcesses.remove(reference);
                reference.clear();
                if (process != null) {
                    TaskExecutor._log.warn("Will kill orphan process");
                    process.destroy();
                }
            }

        } catch (InterruptedException e) {
            // we're ending
        }
    }
}
