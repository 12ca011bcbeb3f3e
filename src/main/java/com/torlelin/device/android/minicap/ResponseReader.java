package com.torlelin.device.android.minicap;

import java.io.DataInputStream;

import org.apache.commons.lang3.tuple.Triple;

/**
 * An agent that can read status or responses
 *
 */
interface ResponseReader {
	/**
	 * Reads a status response which can hold an error or no error, but cannot await any more messages
	 * from minicap.
	 * The stream is considered corrupted if the response contains anything but a status message
	 * @return true on success
	 */
	boolean readStatus(DataInputStream in);

	/**
	 * Reads a complete message which may be a status, a single whole JPEG-frame (in case of jpeg-all mode
	 * of minicap) or a list of regions of the jpeg in case of jpeg-regions
	 */
	Triple<MinicapFrame, Long, ConfigStatus> readResponse(DataInputStream in, BufferReader reader);
}
