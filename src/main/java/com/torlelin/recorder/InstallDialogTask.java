/*
 * Runnable that shows the install progress dialog; it is queued with invokeLater so the dialog is
 * shown on the event thread.
 */
package com.torlelin.recorder;

import imagestudio.MainWindow;

class InstallDialogTask implements Runnable {
    final MainWindow dialog;
    final RecordingController controller;

    InstallDialogTask(RecordingController controller, MainWindow window) {
    this.controller = controller;
    dialog = window;
    }

    public void run() {
    dialog.setVisible(true);
    }
}
