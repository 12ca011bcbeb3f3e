/*
 * Sends a scale change as the request type, a one-byte length and the given bytes, then returns
 * the server's status. The double scale is used only in the log message; the bytes are what goes
 * out.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SetScaleRequest implements ServerTask {
	final MinicapClient device;
	final byte[] bytes;
	final double scale;

	SetScaleRequest(MinicapClient device, byte[] bytes, double scale) {
		this.device = device;
		this.bytes = bytes;
		this.scale = scale;
	}

	@Override
	public boolean execute(DataOutputStream out, DataInputStream in, ResponseReader reader) throws IOException {
		// This exchange runs without the device.quality lock that the other requests take.
		out.writeByte(MessageType.MSG_REQUEST_SET_SCALE.getType());
		out.writeByte(bytes.length);
		out.write(bytes);
		out.flush();
		boolean result = reader.readStatus(in);
		if (result) {
			MinicapClient.LOG.debugLazy(() -> "The scale of device#" + device.deviceId + " has been successfully changed " +
					"to " + scale);
		}
		return result;
	}
}
