/*
 * Receives ddmlib device events for one bridge address and turns each one into a task on the
 * shared single-thread executor, so the callbacks return at once and the tasks run one after
 * another in arrival order. A connected device also triggers a check. It runs the configured adb
 * executable with "devices" and reports the device to every Android screen-event listener when
 * that serial belongs to a known local Android device and the output lists an unauthorized entry.
 */
package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.torlelin.device.android.DdmAndroidDevice;
import com.torlelin.device.android.ScreenEventListener;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.StudioConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

class AdbDeviceChangeListener implements AndroidDebugBridge.IDeviceChangeListener {
    /**
     * Bridge address that DeviceConnectedTask and DeviceOnlineTask pass on to notifyDeviceAdded
     * when they report this listener's devices.
     */
    String address;

    AdbDeviceChangeListener(final String address) {
        this.address = address;
    }

    /**
     * Every change mask leads to a DeviceOnlineTask, and that task decides whether the device is
     * reported.
     */
    public void deviceChanged(final IDevice device, final int changeMask) {
        DeviceBridgeManager.executor.execute(new DeviceOnlineTask(this, device));
    }

    public synchronized void deviceConnected(final IDevice device) {
        DeviceBridgeManager.executor.execute(new DeviceConnectedTask(this, device));
    }

    /**
     * All standard output is read into a string before the finally block destroys the process, so
     * the returned reader stays usable after the process is gone.
     */
    private synchronized BufferedReader runAdbCommand(final String command) throws IOException {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { StudioConfiguration.getInstance().getAdbPath(), command });
            return new BufferedReader(new StringReader(FileUtils.read(process.getInputStream())));
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * The adb call happens only when the serial matches an Android device in DeviceManager that is
     * not remote; an unknown or remote serial does nothing.
     */
    void checkUnauthorizedDevices(final IDevice device) {
        List<Device> devices = DeviceManager.getInstance().getDevices();
        boolean isLocalDevice = false;
        for (Device currentDevice : devices) {
            if (!currentDevice.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
                continue;
            }

            String serialNumber = currentDevice.getDeviceInfo().getSerialNumber();
            if (device.getSerialNumber().equals(serialNumber)) {
                isLocalDevice = !currentDevice.getDeviceInfo().isRemote();
                break;
            }
        }

        if (isLocalDevice) {
            try {
                BufferedReader bufferedReader = runAdbCommand("devices");
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line whose second tab-separated field is exactly "unauthorized" fires
                    // onStart with the passed device on every listener; the serial written in that
                    // line is not compared.
                    if (line.split("\t").length > 1 && line.split("\t")[1].equals("unauthorized")) {
                        for (ScreenEventListener androidListener : DeviceManager.getInstance().getAndroidListeners()) {
                            DeviceBridgeManager._log.debug("Unauthorized Android Device connected: " + device.getSerialNumber());
                            androidListener.onStart(new DdmAndroidDevice(device));
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from starting adb or reading its output ends the check and is only
                // logged at debug level.
                DeviceBridgeManager._log.debug("Failed to check adb devices for unauthorized", e);
            }
        }
    }

    public void deviceDisconnected(final IDevice device) {
        DeviceBridgeManager.executor.execute(new DeviceDisconnectTask(this, device));
    }
}
