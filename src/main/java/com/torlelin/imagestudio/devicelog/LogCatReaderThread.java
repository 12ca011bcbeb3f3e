/*
 * Runs the owner's LogCatReceiverTask on its own named thread, away from the thread that built the
 * logger.
 */
package com.torlelin.imagestudio.devicelog;

class LogCatReaderThread extends Thread {
    final AndroidDeviceLogger owner;

    LogCatReaderThread(AndroidDeviceLogger owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.logcatTask.run();
    }
}
