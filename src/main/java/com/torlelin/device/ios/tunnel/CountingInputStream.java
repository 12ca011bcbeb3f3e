package com.torlelin.device.ios.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.input.TeeInputStream;

/**
 * The Class CountingInputStream.
 */
public class CountingInputStream extends TeeInputStream {
	
	/**
	 * Instantiates a new counting input stream.
	 *
	 * @param input the input
	 * @param branch the branch
	 */
	public CountingInputStream(InputStream input, OutputStream branch) {
		// A TeeInputStream that also totals how many bytes its callers have read.
		super(input, branch);
	}

	/** The size. */
	private int size = 0;

	/* (non-Javadoc)
	 * @see org.apache.commons.io.input.TeeInputStream#read()
	 */
	@Override
	public int read() throws IOException {
		// The count goes up before the read, so a single-byte read that hits end of stream still
		// adds one.
		size ++;
		return super.read();
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.io.input.TeeInputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = super.read(b, off, len);
		// At end of stream the read returns -1, which is added unchanged and lowers the total by
		// one.
		size += read;
		return read;
	}

	/* (non-Javadoc)
	 * @see org.apache.commons.io.input.TeeInputStream#read(byte[])
	 */
	@Override
	public int read(byte[] b) throws IOException {
		// Both array overloads override the same counting logic. If the superclass read(byte[])
		// delegates to the three-argument read, a single call would be counted twice.
		int read = super.read(b);
		size += read;
		return read;
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public int getSize() {
		return size;
	}
}
