/*
 * Asks the minicap server for its banner and stores the raw bytes in a holder the caller supplies.
 * execute sends one request byte, reads the reply through the shared ResponseReader with
 * MinicapClient::readFrame, and reports success only when a frame came back.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class BannerRequest implements ServerTask {
	final MinicapClient device;
	final MutableObject banner;

	BannerRequest(MinicapClient device, MutableObject banner) {
		this.device = device;
		this.banner = banner;
	}

	@Override
	@SneakyThrows
	public boolean execute(DataOutputStream out, DataInputStream in, ResponseReader reader) {
		// Holding the lock on device.quality keeps this request and its reply from interleaving
		// with the other requests that lock the same object.
		synchronized (device.quality) {
			out.writeByte(MessageType.MSG_REQUEST_GET_BANNER.getType());
			out.flush();
			Triple<MinicapFrame, Long, ConfigStatus> triple = reader.readResponse(in, MinicapClient::readFrame);
			// A missing frame or a frame with a null buffer both return false and leave the holder
			// unchanged.
			byte[] result = (triple.getLeft() == null ? null : triple.getLeft().getBuffer());
			if (result == null) {
				return false;
			}
			banner.setValue(result);
			MinicapClient.LOG.debugLazy(() -> "A banner from device#" + device.deviceId + " has just been received");
			return true;
		}
	}
}
