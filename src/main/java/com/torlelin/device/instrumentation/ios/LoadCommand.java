/*
 * Reads the 8-byte prefix shared by every load command, its type and total size; the size includes
 * these 8 bytes, so callers read or skip cmdSize - 8 more bytes to reach the next command.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;

class LoadCommand {

	int cmd;
	int cmdSize;
	final MachOSlice slice;

	LoadCommand(MachOSlice slice) {
		this.slice = slice;
	}

	public void read() throws IOException {
		this.cmd = MachOReader.readInt(slice.file, slice.byteOrder);
		this.cmdSize = MachOReader.readInt(slice.file, slice.byteOrder);
	}
}
