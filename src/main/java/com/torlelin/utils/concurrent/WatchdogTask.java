package com.torlelin.utils.concurrent;

/**
 * Fires when an alarm set by TaskExecutor.setAlarm expires: interrupts the thread that set it.
 */
class WatchdogTask implements Runnable {
    private final Thread target;

    WatchdogTask(TaskExecutor owner, Thread target) {
        this.target = target;
    }

    @Override
    public void run() {
        TaskExecutor._log.warn("Alarm expired, interrupting " + target);
        target.interrupt();
    }
}
