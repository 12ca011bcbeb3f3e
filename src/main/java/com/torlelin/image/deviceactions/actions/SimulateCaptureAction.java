/*
 * Asks the device to simulate a capture from an image path, and reports a failure to the user with
 * the exception message.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.utils.ReporterFacade;

import java.nio.file.Paths;

public class SimulateCaptureAction extends NoScreenDeviceAction {

    private static final long serialVersionUID = -5466570018460723808L;

    private String imagePath;

    public SimulateCaptureAction(Device device, String imagePath) {
        super(device);
        this.type = ActionType.SimulateCapture;
        this.imagePath = imagePath;
    }

    @Override
    protected boolean internalExecute() {
        try {
            // After deserialization the device is found again by its serial.
            getDeviceForExecution().simulateCapture(imagePath);
            return true;
        } catch (Exception e) {
            // A failure is logged and also reported through ReporterFacade; returning false lets
            // execute store it in success.
            _log.warn("Failed to send " + imagePath + " to the device.", e);
            ReporterFacade.getInstance().reportError("Failed to simulate capture. " + e.getMessage(), "Simulate Capture");
            return false;
        }
    }

    @Override
    public String getActionDescription() {
        // Shows only the file name; for example, "/tmp/shots/cat.png" gives "Simulate Capture:
        // cat.png".
        return "Simulate Capture:  " + Paths.get(imagePath).getFileName().toString();
    }
}
