/*
 * Makes the stored main window visible when run, so the call can be scheduled on another thread or
 * queue.
 */
package com.torlelin.image.report;

import imagestudio.MainWindow;

class ShowWindowRunnable implements Runnable {
    final MainWindow window;
    final ManualReportManager owner;

    ShowWindowRunnable(ManualReportManager owner, MainWindow window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void run() {
        this.window.setVisible(true);
    }
}
