/*
 * Installs an application on a device off the Swing event thread, then closes the given progress
 * dialog when the work ends, whether the install succeeded or failed.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.actions.InstallApplicationAction;
import com.torlelin.imagestudio.app.AppItem;
import com.torlelin.utils.ReporterFacade;

import imagestudio.MainWindow;

import javax.swing.SwingWorker;

    class InstallAppWorker extends SwingWorker<Void, Void> {
        private MainWindow dialog;
        private AbstractDevice device;
        private AppItem app;
        final RecordingController controller;
        public InstallAppWorker(final RecordingController controller, MainWindow progressDialog, AbstractDevice device, AppItem app) {
            super();
            this.controller = controller;
            this.dialog = progressDialog;
            this.device = device;
            this.app = app;
        }

        @Override
        protected Void doInBackground() {
            try {
                new InstallApplicationAction(device, app).internalExecute();
            } catch (Exception e) {
                // The failure is shown to the user first, then rethrown unchecked, so a caller's
                // get() receives it as the cause of an ExecutionException.
                ReporterFacade.reportError("Failed to install the application", "Recording");
                throw new RuntimeException("Failed to install the application: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void done() {
            // done() runs on the event thread after doInBackground returns or throws, so the
            // dialog is disposed in both cases.
            dialog.dispose();
            super.done();
        }
    }
