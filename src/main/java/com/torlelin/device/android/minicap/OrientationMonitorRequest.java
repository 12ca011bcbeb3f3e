/*
 * Asks the server to start orientation monitoring. If the status reply is positive, it hands an
 * OrientationReader to the shared TaskExecutor under a name that includes the device id.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.TaskExecutor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class OrientationMonitorRequest implements ServerTask {
	final MinicapClient device;

	OrientationMonitorRequest(MinicapClient device) {
		this.device = device;
	}

	@Override
	public boolean execute(DataOutputStream out, DataInputStream in, ResponseReader reader) throws IOException {
		synchronized (device.quality) {
			out.writeByte(MessageType.MSG_REQUEST_MONITOR_ORIENTATION.getType());
			out.flush();
			// A failed status is only logged. True is returned either way, so the caller does not
			// treat a refused monitor as a failed request.
			if (reader.readStatus(in)) {
				final String name = "Orientation listener of #" + device.deviceId;
				TaskExecutor.getInstance().submit(name, new OrientationReader(this, name));
			} else {
				MinicapClient.LOG.warnLazy(() -> "Failed to start listening to orientation server");
			}
		}
		return true;
	}
}
