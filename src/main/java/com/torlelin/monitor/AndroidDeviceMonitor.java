/*
 * Android sampling handler for one device. start registers an AndroidMonitorListener with
 * ScreenListenerManager, stop removes it, and close simply stops. Samples come from
 * PackageSampleBuilder whatever the started state.
 */
package com.torlelin.monitor;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.screen.ScreenCaptureListener;
import com.torlelin.device.screen.ScreenListenerManager;

import org.apache.log4j.Logger;

class AndroidDeviceMonitor extends DeviceMonitorBase {
	private static final Logger _log = Logger.getLogger(AndroidDeviceMonitor.class);
	private ScreenCaptureListener listener = null;

	public AndroidDeviceMonitor(String deviceId) {
		super(deviceId);
	}

	@Override
	public DeviceMonitorSample collectSample(Object data) {
		return PackageSampleBuilder.buildSample(data);
	}

	@Override
	public void start() {
		super.start();
		// If the device is unknown, the method logs and returns with no listener registered,
		// though the base stop flag is already cleared.
		Device device = DeviceManager.getInstance().findDevice(deviceId);
		if (device == null) {
			_log.error("Unable to find device: " + deviceId);
			return;
		}
		listener = new AndroidMonitorListener(this);
		// The registration name includes the device id, so each device gets its own entry.
		ScreenListenerManager.INSTANCE.addListener(
				device, "AndroidDeviceMonitorHandler:" + deviceId, listener
		);
	}

	@Override
	public void stop() {
		super.stop();
		// The device is looked up again because only the id is kept between start and stop.
		if (listener != null) {
			Device device = DeviceManager.getInstance().findDevice(deviceId);
			ScreenListenerManager.INSTANCE.removeListener(device, listener);
		}
	}

	@Override
	public void close() {
		stop();
	}
}
