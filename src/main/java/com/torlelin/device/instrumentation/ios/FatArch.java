/*
 * Holds one architecture entry of a fat header, filled by read() from five consecutive ints at the
 * shared file's current position in the fat binary's byte order; MachOSlice later uses offset as
 * the absolute position of that architecture's header.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;

class FatArch {

	int cpuType;
	int cpuSubtype;
	int offset;
	int size;
	int align;
	final FatBinary binary;

	FatArch(FatBinary binary) {
		this.binary = binary;
	}

	final void read() throws IOException {
		this.cpuType = MachOReader.readInt(binary.file, binary.byteOrder);
		this.cpuSubtype = MachOReader.readInt(binary.file, binary.byteOrder);
		this.offset = MachOReader.readInt(binary.file, binary.byteOrder);
		this.size = MachOReader.readInt(binary.file, binary.byteOrder);
		this.align = MachOReader.readInt(binary.file, binary.byteOrder);
	}
}
