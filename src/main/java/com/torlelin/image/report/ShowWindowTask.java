/*
 * Running it makes the stored main window visible, like ShowWindowRunnable; the owning manager is
 * stored with it.
 */
package com.torlelin.image.report;

import imagestudio.MainWindow;

class ShowWindowTask implements Runnable {
    final MainWindow window;
    final ManualReportManager owner;

    ShowWindowTask(ManualReportManager owner, MainWindow window) {
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void run() {
        this.window.setVisible(true);
    }
}
