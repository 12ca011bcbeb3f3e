/*
 * Requests one JPEG from the minicap server by sending the request type, a length byte and the
 * payload bytes. The reply is decoded with a reader made by a fresh MinicapFrame for this device.
 * The frame goes into result, and the frame index, shifted by the session's index offset, goes
 * into offset.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Triple;

class JpegRequest implements ServerTask {
	final MinicapClient device;
	final byte[] bytes;
	final MutableObject result;
	final MutableLong offset;

	JpegRequest(MinicapClient device, byte[] bytes, MutableObject result, MutableLong offset) {
		this.device = device;
		this.bytes = bytes;
		this.result = result;
		this.offset = offset;
	}

	@Override
	@SneakyThrows
	public boolean execute(DataOutputStream out, DataInputStream in, ResponseReader reader) {
		synchronized (device.quality) {
			out.writeByte(MessageType.MSG_REQUEST_GET_JPEG.getType());
			// the length goes out as a single byte
			out.write(bytes.length);
			out.write(bytes);
			out.flush();
			Triple<MinicapFrame, Long, ConfigStatus> triple = reader.readResponse(
					in,
					new MinicapFrame().createReader(device)
			);
			MinicapFrame jpeg = triple.getLeft();
			if (jpeg == null) {
				// E_NOT_MODIFIED and E_NOT_YET_READY count as success without a frame. Any other
				// status without a frame returns false before either holder is touched.
				if (ConfigStatus.E_NOT_MODIFIED == triple.getRight() || ConfigStatus.E_NOT_YET_READY == triple.getRight()) {
					MinicapClient.LOG.traceLazy(() -> "Status " + triple.getRight() + " is acceptable instead of a jpeg");
				} else {
					MinicapClient.LOG.errorLazy(() -> "Request for a JPEG resulted in " + triple.getRight());
					return false;
				}
			}
			// On the accepted no-frame path this stores null in result.
			result.setValue(triple.getLeft());
			// Example: a reply index of 5 with a session indexOffset of 100 stores 105.
			offset.setValue(triple.getMiddle() + device.session.indexOffset);
			return true;
		}
	}
}
