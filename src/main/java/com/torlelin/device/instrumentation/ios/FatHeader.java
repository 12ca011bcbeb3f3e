/*
 * Parses the fat header from the start of the file: the magic, the architecture count, then that
 * many FatArch records, after which it builds one MachOSlice per record and stores the list on the
 * owning FatBinary.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FatHeader {

	int magic;
	int nfatArch;
	List<FatArch> arches;
	final FatBinary binary;

	FatHeader(FatBinary binary) throws IOException {
		this.binary = binary;
		readHeader();
	}

	private void readHeader() throws IOException {
		// The header sits at offset 0, but MachOReader has already consumed the magic while
		// detecting the format, so the position must be reset.
		binary.file.seek(0);
		this.magic = MachOReader.readInt(binary.file, binary.byteOrder);
		this.nfatArch = MachOReader.readInt(binary.file, binary.byteOrder);

		this.arches = new ArrayList<>(nfatArch);
		binary.slices = new ArrayList<>(nfatArch);
		for (int i = 0; i < nfatArch; i++) {
			FatArch arch = new FatArch(binary);
			arch.read();
			this.arches.add(arch);
		}

		// Slices are built only after every FatArch is read because each MachOSlice seeks the
		// shared file to its own offset; interleaving the two would make the next FatArch read
		// from the wrong position.
		for (FatArch arch : this.arches) {
			binary.slices.add(new MachOSlice(binary.file, arch));
		}
	}
}
