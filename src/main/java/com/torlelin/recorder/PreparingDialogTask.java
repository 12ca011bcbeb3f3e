/*
 * Runnable that shows the preparing-for-recording progress dialog; the controller queues it onto
 * the Swing event thread with invokeLater.
 */
package com.torlelin.recorder;

import imagestudio.MainWindow;

class PreparingDialogTask    implements Runnable { 
    final MainWindow dialog;
    final RecordingController controller;

    PreparingDialogTask(RecordingController controller, MainWindow window) {
        this.controller = controller;
        dialog = window;
    }

    public void run() {
        dialog.setVisible(true);
    }
}
