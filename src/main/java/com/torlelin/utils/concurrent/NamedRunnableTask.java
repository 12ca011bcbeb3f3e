package com.torlelin.utils.concurrent;

/**
 * Runs a plain Runnable under a task name (see NamedRunnable).
 */
class NamedRunnableTask extends NamedRunnable {
    private final Runnable command;

    NamedRunnableTask(String name, Runnable command) {
        super(name);
        this.command = command;
    }

    @Override
    protected void innerRun() {
        command.run();
    }
}
