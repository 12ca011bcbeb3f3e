package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.CommandRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Encapsulates a set of configuration parameters that are required for performing stop, restart
 * and state transitions.
 * These parameters can be copied to allow independent restarts while leaving the current
 * state working. Once the restart has completed, the session should be swapped back
 */
class DeviceSession {
	final MinicapRegistry launcher;
	/**
	 * The timings for each listener of when was the last time it was invoked
	 */
	final Map<IMinicapClientListener, Long> lastRefresh;
	final AtomicLong sequence;
	/**
	 * The listeners to be refreshed
	 */
	Collection<RefreshListener> refreshers;
	/**
	 * Port forwarding necessary for communicating with other sides of the device's platform-specific
	 * capture protocol
	 */
	com.torlelin.device.android.PortForwarder frameSource;
	com.torlelin.device.android.AdbExecutor deviceInfo;
	IDevice iDevice;
	String deviceName;
	/**
	 * Arguments passed to instances of minicap after launching of which the server is a fork
	 */
	List<String> args;
	/**
	 * The original index of the device on which minicap was run originally, before merging with any other device
	 */
	int indexOffset;
	private Orientation rotation = Orientation.AUTO_ROTATE;
	private String deviceId;
	CommandRunner config;

	DeviceSession(MinicapRegistry launcher, String id, DeviceSession previous) {
		this.launcher = launcher;
		this.deviceId = id;
		// A new session starts fresh; a restart session shares the refresh times and sequence
		// counter objects with the previous one, so both see the same updates.
		if (previous == null) {
			lastRefresh = new HashMap<IMinicapClientListener, Long>();
			// Numbering starts at Integer.MAX_VALUE in a long, so it goes past the int range
			// without overflow.
			sequence = new AtomicLong(Integer.MAX_VALUE);
			indexOffset = 0;
			config = null;
			frameSource = null;
			deviceInfo = null;
			iDevice = null;
		} else {
			lastRefresh = previous.lastRefresh;// same lastRefresh time as previously
			sequence = previous.sequence;// same sequence numbers as previously
			indexOffset = previous.indexOffset;
			frameSource = previous.frameSource;
			deviceInfo = previous.deviceInfo;
			iDevice = previous.iDevice;
			config = previous.config;
		}
		// Refreshers are never carried over; they are set again when the restart completes.
		this.refreshers = new ArrayList<RefreshListener>();
	}

	public synchronized void setRotation(Orientation o) {
		rotation = o;
		// The id is recomputed on each rotation change, together with it under the same lock.
		deviceId = DeviceIds.rotateScreenSize(deviceId);
	}

	public synchronized Orientation getRotation() {
		return rotation;
	}

	public synchronized String getDeviceId() {
		return deviceId;
	}
}
