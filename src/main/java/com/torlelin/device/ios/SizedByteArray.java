/*
 * Pairs a byte array with a start offset; size estimates 2 plus a quarter of the array length,
 * e.g. 400 bytes give 102, and a null array gives 2.
 */
package com.torlelin.device.ios;

public class SizedByteArray implements SizeProvider
{
	public byte[] array;
	public int offset;

	public SizedByteArray(byte[] array)
	{
		this.array = array;
		this.offset = 0;
	}

	public SizedByteArray(byte[] array, int offset)
	{
		this.array = array;
		this.offset = offset;
	}

	@Override
	public long size()
	{
		// rough size estimate
		return (2) + (array == null ? 0 : (array.length / 4));
	}
}
