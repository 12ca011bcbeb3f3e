/*
 * Routes incoming requests to handlers and picks the device they act on. A single enum constant
 * builds a map from command string to handler once. execute looks up the handler by command and
 * runs it. The handlers call findDevice to choose a device, which prefers the configured headless
 * udid and otherwise takes any online held device.
 */
package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.image.agent.DeviceFinder;
import com.torlelin.imagestudio.model.ProjectModel;

import java.util.HashMap;

public enum OperationManager {

	MANAGER;

	private static org.apache.log4j.Logger _log = org.apache.log4j.Logger.getLogger(OperationManager.class);

	/**
	 * The keys here, not the handlers' getType values, decide routing; the map is filled once in
	 * the constructor.
	 */
	HashMap<String, OperationHandler> operations = new HashMap<>();

	OperationManager() {
		registerAllOperations();
	}

	private void registerAllOperations() {
		operations.put("DUMP", new DumpOperation());
		operations.put("TOUCH", new TouchOperation());
		operations.put("KEY", new KeyOperation());
		operations.put("ORIENTATION", new OrientationOperation());
		operations.put("PINCH", new PinchOperation());
		operations.put("screenControl", new ScreenControlOperation());
		operations.put("SWIPE", new SwipeOperation());
		operations.put("INIT", new InitDeviceOperation());
		operations.put("UNIQUE", new UniqueXpathOperation());
		operations.put("Launch", new LaunchOperation());
		operations.put("REBOOT", new RebootOperation());

	}

	public String execute(String data, String command) {
		try {
			_log.debug("Executing node opearation type=" + command + " message=" + data);
			// An unregistered command yields a null handler and a NullPointerException here; the
			// finally block logs completion either way.
			return operations.get(command).operate(data);
		} finally {
			_log.debug("Finished node opearation type=" + command + " message=" + data);
		}
	}

	public static Device findDevice() {
		// TODO - handle devices pool
		String udid = ProjectModel.getInstance().getHeadlessDevice();
		// A non-empty udid pins the request to that device. It is looked up, and if it is absent a
		// lock attempt is made through DeviceFinder and the lookup is repeated, throwing if it
		// still fails.
		if (udid != null && !udid.isEmpty()) {

			Device device = DeviceManager.getInstance().findDeviceByUdid(udid);
			if (device == null) {
				_log.info("device for execution [" + udid + "] was not found in DEviceManager, trying to lock device.");
				// try to locate the device and lock it
				DeviceFinder.getInstance().findDevice("@serialnumber='" + udid.toLowerCase() + "'", udid, "STAW");
				device = DeviceManager.getInstance().findDeviceByUdid(udid);
				if (device == null) {
					String msg = "device for execution [" + udid + "] could not be located/locked.";
					_log.error(msg);
					throw new RuntimeException(msg);
				}
			}
			return device;
		}

		// With no udid configured, any online device among the held and available ones is used, or
		// a RuntimeException is thrown when none is online.
		return DeviceManager.getInstance().getHeldAndAvailableDevices().stream().filter(Device::isOnline).findAny()
				.orElseThrow(() -> new RuntimeException("No device was found"));

	}

}
