/*
 * Opens a file read-only, identifies it from its first four bytes as a fat binary or a single 32-
 * or 64-bit Mach-O, and builds the matching FatBinary or MachOSlice on the same RandomAccessFile.
 * At most one of isFat and isMachO is true; for an unrecognised magic both are false and nothing
 * more is parsed. The file stays open for the parsed objects until close() is called.
 */
package com.torlelin.device.instrumentation.ios;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MachOReader {
    private RandomAccessFile file;
    private MachOSlice machO;
    private FatBinary fatBinary;

    public MachOReader(String file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
        this.file.seek(0);
        byte[] bb = new byte[4];
        this.file.readFully(bb);
        ByteBuffer buffer;
        ByteOrder byteOrder;
        // The magic is tried as big-endian and then as little-endian, and the order that matches
        // is passed on so every later readInt decodes fields the same way; bytes cf fa ed fe fail
        // as big-endian but read as MAGIC_64 in little-endian.
        for (int i = 0; i < 2; i++) {
            buffer = ByteBuffer.wrap(bb);
            byteOrder = i == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
            buffer.order(byteOrder);
            switch (buffer.getInt()) {
                case MachOConstants.FAT_MAGIC:
                    this.fatBinary = new FatBinary(this.file, byteOrder); //pass byte order
                    break;
                case MachOConstants.MAGIC_32:
                    this.machO = new MachOSlice(this.file, 0, byteOrder, PackageInfo.OBJ32);
                    break;
                case MachOConstants.MAGIC_64:
                    this.machO = new MachOSlice(this.file, 0, byteOrder, PackageInfo.OBJ64);
                    break;
            }
        }

    }

    public boolean isFat() {
        return this.fatBinary != null;
    }

    public boolean isMachO() {
        return this.machO != null;
    }

    public FatBinary getFatBinary() {
        return fatBinary;
    }

    public MachOSlice getMachO() {
        return machO;
    }

    public void close() {
        try {
            this.file.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reads exactly four bytes at the current position, throwing EOFException if fewer remain, and
     * decodes them in the given order.
     */
    public static int readInt(RandomAccessFile file, ByteOrder byteOrder) throws IOException {
        byte[] buff = new byte[4];
        file.readFully(buff);
        ByteBuffer buffer = ByteBuffer.wrap(buff);
        buffer.order(byteOrder);
        return buffer.getInt();
    }
}
