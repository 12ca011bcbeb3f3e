package com.torlelin.utils.concurrent;

import java.lang.ref.Reference;

/**
 * Runs at JVM exit: destroys the registered processes, then interrupts the scheduled pool's tasks.
 */
class ShutdownHook extends Thread {
    final TaskExecutor owner;

    ShutdownHook(TaskExecutor taskExecutor) {
        owner = taskExecutor;
    }

    @Override
    public void run() {
        for (Reference<? extends Process> ref : owner.runningProcesses) {
            Process process = ref.get();
            if (process != null) {
                process.destroy();
            }
        }
        owner.executor.shutdownNow();
    }
}
