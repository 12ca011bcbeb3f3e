/*
 * Named toast durations; setLength changes a constant's value for every user of it in this JVM.
 */
package com.torlelin.image;

public enum ToastLength {
	LENGTH_LONG(5000), LENGTH_SHORT(2000), LENGTH_DEVICE_RESERVATION_WILL_END_SOON(20000);

	private ToastLength(int longLength) {
		this.longLength = longLength;
	}

	long longLength = 0;

	public long getLength() {
		return longLength;
	}

	public void setLength(long length) {
		this.longLength = length;
	}
}
