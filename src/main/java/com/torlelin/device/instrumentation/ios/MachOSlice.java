/*
 * Represents one Mach-O image inside a file: either a whole thin file at position 0 or one
 * architecture of a fat file at its FatArch offset. Each constructor settles the byte order and
 * the 32/64-bit type, positions the shared file at the image start and parses the header, which
 * also stores the UUID command in uuidCommand.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class MachOSlice {

	ByteOrder byteOrder;
	PackageInfo type;
	private MachOHeader header;
	RandomAccessFile file;
	private FatArch fatArch;
	private int pos;
	LoadCommand uuidCommand = null;

	MachOSlice(RandomAccessFile file, FatArch fatArch) throws IOException {
		this.file = file;
		this.fatArch = fatArch;
		file.seek(fatArch.offset);
		this.byteOrder = detectByteOrder(fatArch.offset);
		// detectByteOrder reads the magic and sets type, which moves the position forward by four
		// bytes; seeking back lets MachOHeader read the header from its first field.
		file.seek(fatArch.offset);
		this.header = new MachOHeader(this);
		header.read();
	}

	MachOSlice(RandomAccessFile file, int i) throws IOException {
		this(file,i, null, null);
	}

	MachOSlice(RandomAccessFile file, int pos, ByteOrder byteOrder, PackageInfo info) throws IOException {
		this.file = file;
		this.pos = pos;
		file.seek(pos);
		// If either value is missing, both are taken from the magic at pos, since the header
		// reader needs the type to know whether the reserved word is present.
		if(byteOrder ==null || info == null) {
			this.byteOrder = detectByteOrder(pos);
		} else {
			this.byteOrder = byteOrder;
			this.type = info;
		}
		
		this.header = new MachOHeader(this);
		header.read();
	}

	public PackageInfo getType() {
		return type;
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	public MachOHeader getHeader() {
		return header;
	}

	public int getPosition() {
		return pos;
	}

	public String getUuid() {
		return header.uuid;
	}

	/**
	 * The order comes from the slice's own magic rather than from the fat header's; a magic that
	 * matches neither 32- nor 64-bit Mach-O in either order ends in an IOException with no
	 * message.
	 */
	private ByteOrder detectByteOrder(int pos) throws IOException {
		file.seek(pos);
		byte[] bb = new byte[4];
		file.readFully(bb);

		ByteBuffer buffer;
		ByteOrder byteOrder;
		for (int i = 0; i < 2; i++) {
			buffer = ByteBuffer.wrap(bb);
			byteOrder = i == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
			buffer.order(byteOrder);
			switch (buffer.getInt()) {
			case MachOConstants.MAGIC_32:
				this.type = PackageInfo.OBJ32;
				return byteOrder;
			case MachOConstants.MAGIC_64:
				this.type = PackageInfo.OBJ64;
				return byteOrder;
			}
		}
		throw new IOException();
	}
}
