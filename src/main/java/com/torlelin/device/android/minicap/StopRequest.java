/*
 * Sends the stop request type to the server and returns the server's status reply. It writes no
 * payload and changes no local state.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StopRequest implements ServerTask {
	final MinicapClient device;

	StopRequest(MinicapClient device) {
		this.device = device;
	}

	@Override
	public boolean execute(DataOutputStream out, DataInputStream in, ResponseReader reader) throws IOException {
		out.writeByte(MessageType.MSG_REQUEST_STOP.getType());
		out.flush();
		return reader.readStatus(in);
	}
}
