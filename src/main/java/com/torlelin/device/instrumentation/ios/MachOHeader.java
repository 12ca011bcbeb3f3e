/*
 * Reads a Mach-O header at the shared file's current position, then walks every load command after
 * it to capture the UUID and whether an encryption-info command marks the binary encrypted. Each
 * command body is either read fully into a buffer or skipped by its size, so the position lands on
 * the start of the next command; a wrong cmdSize would throw off every read after it.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class MachOHeader {
	int magic;
	int cpuType;
	int cpuSubtype;
	int fileType;
	int ncmds;
	int sizeOfCmds;
	int flags;
	int reserved;
	boolean encrypted;
	String uuid;
	final MachOSlice slice;

	public MachOHeader(MachOSlice slice) {
		this.slice = slice;
		this.encrypted = false;
	}

	final void read() throws IOException {
		this.magic = MachOReader.readInt(slice.file, slice.byteOrder);
		this.cpuType = MachOReader.readInt(slice.file, slice.byteOrder);
		this.cpuSubtype = MachOReader.readInt(slice.file, slice.byteOrder);
		this.fileType = MachOReader.readInt(slice.file, slice.byteOrder);
		this.ncmds = MachOReader.readInt(slice.file, slice.byteOrder);
		this.sizeOfCmds = MachOReader.readInt(slice.file, slice.byteOrder);
		this.flags = MachOReader.readInt(slice.file, slice.byteOrder);

		// 64-bit headers carry one extra word, making them 32 bytes instead of 28; without reading
		// it, the first load command would be read 4 bytes too early.
		if (slice.type == PackageInfo.OBJ64) {
			reserved = MachOReader.readInt(slice.file, slice.byteOrder);
		} else {
			this.reserved = 0;
		}

		for (int i = 0; i < ncmds; i++) {
			LoadCommand lc = new LoadCommand(slice);
			lc.read();
			 if(lc.cmd == MachOConstants.LC_UUID) {
				 slice.uuidCommand = lc;
					byte[] buff = new byte[lc.cmdSize - 8];
					slice.file.readFully(buff);
					ByteBuffer buffer = ByteBuffer.wrap(buff);
					buffer.order(ByteOrder.BIG_ENDIAN);
					BigInteger bi = new BigInteger(1, buffer.array());
					// The UUID bytes are read as an unsigned big-endian number and printed with a
					// width of twice the byte count, so 16 bytes give %032X and leading zero bytes
					// survive as 00 pairs.
					this.uuid = String.format("%0" + (buff.length << 1) + "X", bi);
				} else if (lc.cmd == 33|| lc.cmd == 44) {
					// Encryption info load commands (32 and 64 bit)
					byte[] buff = new byte[lc.cmdSize - 8];
					slice.file.readFully(buff);
					IntBuffer ibb = ByteBuffer.wrap(buff).order(slice.byteOrder).asIntBuffer();
					ibb.get();
					ibb.get();
					// Only the third int of the command body is examined; a positive value sets
					// encrypted, while zero or a negative value leaves it unchanged.
					int enc = ibb.get();
					if(lc.cmd == 44) {
						ibb.get(); // Read one more int
					}
					if (enc > 0) {
						this.encrypted = true;
					}
				} else {
					// Any other command is skipped by its body size.
					this.slice.file.skipBytes(lc.cmdSize - 8);
				}
		}
	}
}
