/*
 * Offset and byte length of one value inside CompressedStringStore's uncompressed buffer.
 */
package com.torlelin.device.ios.profile;

public class StoredRange {
	final int offset;
	final int length;

	public StoredRange(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public StoredRange(StoredRange ref) {
		this.offset = ref.offset;
		this.length = ref.length;
	}
}
