/*
 * A thread that shows the stored main window when started, but only if built with visible true;
 * otherwise run does nothing.
 */
package com.torlelin.image.report;

import imagestudio.MainWindow;

class ShowWindowThread extends Thread {
    final boolean visible;
    final MainWindow window;
    final ManualReportManager owner;

    ShowWindowThread(ManualReportManager owner, boolean visible, MainWindow window) {
        this.owner = owner;
        this.visible = visible;
        this.window = window;
    }

    @Override
    public void run() {
        if (this.visible)
            this.window.setVisible(true);
    }
}
