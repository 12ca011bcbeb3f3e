/*
 * On JVM shutdown, destroys every process still registered with the owner, then interrupts the
 * owner's scheduled pool.
 */
package com.torlelin.utils.concurrent;

class ShutdownHook extends Thread {
    final TaskExecutor owner;

    ShutdownHook(TaskExecutor taskExecutor) {
        owner = taskExecutor;
    }

    @Override
    public void run() {
        for (ProcessHandle process : owner.runningProcesses.values()) {
            process.destroy();
        }
        owner.executor.shutdownNow();
    }
}
