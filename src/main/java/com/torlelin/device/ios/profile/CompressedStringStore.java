/*
 * Keeps many strings as byte ranges inside a single zip-compressed buffer. store inflates the
 * whole buffer, appends the new bytes, deflates everything into one entry and returns the offset
 * and length it added. load and loadString inflate from the start, skip to the offset and read the
 * length. Every public method is synchronized on the instance, so appends and reads never
 * interleave.
 */
package com.torlelin.device.ios.profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.torlelin.logging.AbstractLambdaLogger;

public class CompressedStringStore {

	private static final AbstractLambdaLogger LOG = AbstractLambdaLogger.getLogger(CompressedStringStore.class);
	private byte[] compressed = null;

	/**
	 * Bytes use the platform default charset, as loadString does, so the pair round-trips.
	 * Example: storing "abc" then "de" returns (0,3) then (3,2). On an I/O error it logs and
	 * returns null, and the previous buffer is kept because compressed is only replaced after
	 * deflating succeeds.
	 */
	public synchronized StoredRange store(String value) {

		byte[] bytes = value.getBytes();

		try {
			ByteArrayOutputStream rawStream;
			int offset;

			if (compressed == null) {
				rawStream = new ByteArrayOutputStream();
				rawStream.write(bytes);
				rawStream.close();
				offset = 0;
			} else {
				rawStream = inflateAll();
				offset = rawStream.size();
				rawStream.write(bytes);
				rawStream.close();
			}

			byte[] raw = rawStream.toByteArray();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipEntry entry = new ZipEntry("0");
			ZipOutputStream zos = new ZipOutputStream(bos);
			zos.putNextEntry(entry);
			zos.write(raw);
			zos.closeEntry();
			zos.close();
			compressed = bos.toByteArray();
			return new StoredRange(offset, bytes.length);

		} catch (IOException e) {
			LOG.error("An error has occurred while inflating the previous content / deflating the previos+new contents", e);
			return null;
		}

	}

	public synchronized byte[] load(StoredRange range) {
		try {
			return readBytes(range.offset, range.length);
		} catch (IOException e) {
			LOG.error("An error has occurred while inflating the stored content", e);
			return null;
		}
	}

	public synchronized String loadString(StoredRange range) {
		try {
			return new String(readBytes(range.offset, range.length));
		} catch (IOException e) {
			LOG.error("An error has occurred while inflating the saved content", e);
			return null;
		}
	}

	private byte[] readBytes(int offset, int length) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
		ZipInputStream zis = new ZipInputStream(bis);
		zis.getNextEntry();

		// Reads and discards up to 512 bytes at a time until offset bytes are consumed. An early
		// end of stream stops either loop, and any bytes of ret that were not filled stay zero.
		byte[] skipBuffer = new byte[Math.min(offset, 512)];
		int skipped;
		for (int pos = 0; pos < offset; pos += skipped) {
			skipped = zis.read(skipBuffer, 0, Math.min(skipBuffer.length, offset - pos));
			if (skipped < 0) {
				break;
			}
		}

		byte[] ret = new byte[length];
		int count;
		for (int pos = 0; pos < length; pos += count) {
			count = zis.read(ret, pos, length - pos);
			if (count < 0) {
				break;
			}
		}

		zis.close();
		return ret;
	}

	private ByteArrayOutputStream inflateAll() throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
		ZipInputStream zis = new ZipInputStream(bis);
		zis.getNextEntry();
		byte[] buffer = new byte[1024];
		int len;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies until a read returns zero or fewer bytes.
		while ((len = zis.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		zis.close();
		return out;
	}
}
