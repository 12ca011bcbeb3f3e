/*
 * Parses and re-emits length-prefixed chunks: readChunk consumes a 4-byte big-endian length, a
 * 4-byte ASCII type, the data and a 4-byte CRC, and write emits these in the same order. Chunks
 * whose type is IHDR, in any letter case, become HeaderChunk.
 */
package com.torlelin.image.decoder.cgbi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Chunk {
	
	/**
	 * Every field is read before the type check, so a rejected header still leaves the stream past
	 * its chunk.
	 */
	public static Chunk readChunk(DataInputStream stream) throws IOException {
		int length = readLength(stream);
		byte[] tmpName = new byte[4];
		stream.readFully(tmpName);
		String type = new String(tmpName, "ASCII");
		byte[] data = readData(stream, length);
		byte[] crc = new byte[4];
		stream.readFully(crc);
		if (type.equalsIgnoreCase("IHDR")) {
			// HeaderChunk decodes two 4-byte integers from the data.
			if (length < 8) {
				throw new IOException("Invalid header chunk length: " + length);
			}
			return new HeaderChunk(length, type, data, crc);
		} else {
			return new Chunk(length, type, data, crc);
		}
	}
	protected int length;
	protected String type;
	protected byte[] data;
	protected byte[] crc;
	
	protected Chunk(int length, String type, byte[] crc) {
		this.length = length;
		this.type = type;
		this.crc = crc;
	}
	
	protected Chunk(int length, String type, byte[] data, byte[] crc) {
		this(length, type, crc);
		this.data = data;
	}
	
	public int getSize() {
		return length;
	}
	
	public String getName() {
		return type;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public byte[] getCrc() {
		return crc;
	}
	
	public void write(FileOutputStream fs) throws IOException {
		byte[] intBuf = new byte[4];
		// Big-endian order: a length of 13 gives the bytes 00 00 00 0D.
		intBuf[0] = (byte) ((length & 0xff000000) >> 24);
		intBuf[1] = (byte) ((length & 0x00ff0000) >> 16);
		intBuf[2] = (byte) ((length & 0x0000ff00) >> 8);
		intBuf[3] = (byte) (length & 0x000000ff);
		fs.write(intBuf);
		fs.write(type.getBytes("ASCII"));
		fs.write(data, 0, length);
		fs.write(crc);
	}
	
	private static byte[] readData(DataInputStream stream, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid chunk length: " + length);
		}
		// Data is copied in blocks of at most 8192 bytes, so a large declared length only grows
		// the buffer as bytes arrive. A stream that ends early throws EOFException.
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
		int remaining = length;
		while (remaining > 0) {
			int read = stream.read(buffer, 0, Math.min(remaining, buffer.length));
			if (read < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
	
	public static int readLength(DataInputStream stream) throws IOException {
		byte[] map = new byte[4];
		stream.readFully(map);
		return Chunk.readInt(map, 0);
	}
	
	/**
	 * Masking with 0xff stops sign extension. The bytes 00 00 01 02 give 258, and a first byte of
	 * 0x80 or more gives a negative value, which readData rejects as a length.
	 */
	public static int readInt(byte[] buffer, int offset) {
		int a = buffer[offset++] & 0xff;
		int b = buffer[offset++] & 0xff;
		int c = buffer[offset++] & 0xff;
		int d = buffer[offset++] & 0xff;
		return a << 24 | b << 16 | c << 8 | d;
	}
	
	public static int[]		crcTable	= null;
	
}
