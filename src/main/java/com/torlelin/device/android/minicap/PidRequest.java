/*
 * Asks the server for its process id and writes it into a MutableInt holder. The reply is read
 * with readFrameWithTimestamp, and the id is taken from the Long in the middle of the returned
 * triple, narrowed to int.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Triple;

class PidRequest implements ServerTask {
	final MinicapClient device;
	final MutableInt pid;

	PidRequest(MinicapClient device, MutableInt pid) {
		this.device = device;
		this.pid = pid;
	}

	@Override
	@SneakyThrows
	public boolean execute(DataOutputStream out, DataInputStream in, ResponseReader reader) {
		synchronized (device.quality) {
			out.writeByte(MessageType.MSG_REQUEST_GET_PID.getType());
			out.flush();
			Triple<MinicapFrame, Long, ConfigStatus> triple = reader.readResponse(in, MinicapClient::readFrameWithTimestamp);
			// The method returns true once this value is stored.
			pid.setValue(triple.getMiddle().intValue());
		}
		return true;
	}
}
