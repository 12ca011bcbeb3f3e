/*
 * Named thread that, once started, deletes the given files through
 * InstrumentationUtils.deleteFiles away from the caller's thread.
 */
package com.torlelin.device.instrumentation.android;

import java.io.File;

final class FileDeleteThread extends Thread {
    final File[] files;

    FileDeleteThread(String name, File[] files) {
        super(name);
        this.files = files;
    }

    @Override
    public void run() {
        InstrumentationUtils.deleteFiles(files);
    }
}
