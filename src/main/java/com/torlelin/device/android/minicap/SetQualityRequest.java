/*
 * Sends a new JPEG quality to the server and, once the server confirms it, mirrors the value in
 * device.quality and in the default draw.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.Lambdas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SetQualityRequest implements ServerTask {
	final MinicapClient device;
	final int quality;

	SetQualityRequest(MinicapClient device, int quality) {
		this.device = device;
		this.quality = quality;
	}

	@Override
	public boolean execute(DataOutputStream out, DataInputStream in, ResponseReader reader) throws IOException {
		// device.quality is both the lock and the stored value, so the set below happens while no
		// other request sharing this lock is mid-exchange.
		synchronized (device.quality) {
			out.writeByte(MessageType.MSG_REQUEST_SET_QUALITY.getType());
			// writeByte sends only the low 8 bits of quality.
			out.writeByte(quality);
			out.flush();
			boolean status = reader.readStatus(in);
			if (status) {
				device.quality.set(quality);
				// The default draw is changed under the frame write lock, so holders of the read
				// lock never see it half-updated.
				Lambdas.runLocked(device.frameLock.writeLock(), () -> device.defaultDraw.setQuality(quality));
				MinicapClient.LOG.debugLazy(() -> "The quality of device#" + device.deviceId + " has been successfully changed " +
						"to " + quality);
			}
			return status;
		}
	}
}
