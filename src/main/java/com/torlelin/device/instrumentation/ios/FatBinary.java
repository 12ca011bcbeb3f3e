/*
 * Wraps a file already recognised as a fat binary, together with the byte order its magic matched
 * in. The constructor parses the fat header at once, and that parse fills slices with one
 * MachOSlice per architecture, so the getters return complete data once construction succeeds.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.List;

class FatBinary {
	ByteOrder byteOrder;
	RandomAccessFile file;
	private FatHeader fatHeader;
	List<MachOSlice> slices;

	FatBinary(RandomAccessFile file, ByteOrder byteOrder) throws IOException {
		this.file = file;
		this.byteOrder = byteOrder;
		this.fatHeader = new FatHeader(this);
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	public FatHeader getFatHeader() {
		return fatHeader;
	}

	public List<MachOSlice> getSlices() {
		return slices;
	}
}
