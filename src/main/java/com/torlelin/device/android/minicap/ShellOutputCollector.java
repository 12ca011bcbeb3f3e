/*
 * Collects a ddmlib shell command's output into a byte buffer for FastAdbShellRunner: each chunk
 * is appended as it arrives, flush does nothing, and isCancelled always returns false, so the
 * command is never cancelled from here.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IShellOutputReceiver;

import java.io.ByteArrayOutputStream;

public class ShellOutputCollector implements IShellOutputReceiver {
	final FastAdbShellRunner owner;
	final ByteArrayOutputStream buffer;

	public ShellOutputCollector(final FastAdbShellRunner owner,
			final ByteArrayOutputStream buffer) {
		this.owner = owner;
		this.buffer = buffer;
	}

	@Override
	public void addOutput(final byte[] data, final int offset, final int length) {
		buffer.write(data, offset, length);
	}

	@Override
	public void flush() {

	}

	@Override
	public boolean isCancelled() {
		return false;
	}
}
