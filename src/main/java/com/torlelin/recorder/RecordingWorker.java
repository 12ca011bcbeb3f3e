/*
 * Starts a recording in the background. It first opens an AbstractDevice that is not a
 * WpUiHandler, then hands the recording state to the controller's startRecording. When the work
 * ends, it disposes the progress dialog on the event thread and brings the device's proxy settings
 * window to the front. selectAndRecord obtains the resulting DeviceKind through get().
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.wp.WpUiHandler;
import com.torlelin.imagestudio.model.DeviceKind;

import imagestudio.MainWindow;
import imagestudio.actions.DeviceActions;

import javax.swing.SwingWorker;

    /**
     * The actual application logic is wrapped into SwingWorker, allowing
     * later to start it and show a "wait" dialog while this potentially
     * lengthy process runs.
     */
    class RecordingWorker extends SwingWorker {
        private MainWindow dialog;
        private RecordingState recordData;
        final Object device;
        final RecordingController controller;
        
        public RecordingWorker(final RecordingController controller, MainWindow progressDialog, RecordingState data) {
            super();
            this.controller = controller;
            this.dialog = progressDialog;
            this.recordData = data;
            device = recordData.getDevice();
        }

        protected DeviceKind runRecording() {
            try {
                if (device != null && device instanceof AbstractDevice &&
                        !(device instanceof WpUiHandler)) {
                    // If the device does not report that it is open, the worker waits five more
                    // seconds and starts anyway rather than giving up.
                    if (!DeviceActions.openAndWait((AbstractDevice) device, 10000)) {
                        Thread.sleep(5000);
                    }
                }
                return controller.startRecording(recordData);
            } catch (Exception e) {
                // Any exception becomes a null result, the same value returned when there is no
                // device.
                return null;
            }
        }

        @Override
        protected void done() {
            dialog.dispose();
            super.done();
            // The window is brought to the front only after the progress dialog has been disposed.
            if (device != null && device instanceof AbstractDevice &&
                    ((AbstractDevice) device).getProxySettings() != null) {
                ((AbstractDevice) device).getProxySettings().toFront();
            }
        }

        @Override
        protected Object doInBackground() {
            return runRecording();
        }
    }
