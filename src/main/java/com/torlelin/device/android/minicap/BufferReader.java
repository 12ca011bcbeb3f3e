package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Responsible for reading a single JPEG frame from minicap
 *
 */
interface BufferReader {
	/**
	 * Read a single data message holding a JPEG 
	 * @param in
	 */
	Pair<MinicapFrame, Long> readDat(DataInputStream in) throws IOException;

	/**
	 * Read a list of parts of a JPEG 
	 * @param in
	 * @return an object if success or an error has occurred
	 */
	default Pair<MinicapFrame, Long> readList(DataInputStream in) throws IOException {
		// Only readers that handle region lists override this; the default fails so a list message
		// is never read with the wrong reader.
		String msg = "You should not call the default implementation of interface IBufferReader";
		MinicapClient.LOG.fatal(msg);
		throw new IOException(msg);
	}
}
