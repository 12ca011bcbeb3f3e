/*
 * Reads an InputStream to its end on its own thread and collects the bytes as text, so a child
 * process's output can be drained while the caller waits for it.
 */
package com.torlelin.licenseutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class StreamCollector extends Thread {
	private InputStream is;
	private StringWriter buffer;

	public StreamCollector(InputStream is) {
		this.is = is;
		this.buffer = new StringWriter();
	}

	@Override
	public void run() {
		try {
			int c;
			// Each byte is written as one char, so multi-byte encodings are not decoded. An
			// IOException ends reading silently and keeps what was already collected.
			while ((c = this.is.read()) != -1) {
				this.buffer.write(c);
			}
		} catch (IOException e) {
			;
		}

	}

	/**
	 * Call only after join(). Before that, reading may still be in progress and the text
	 * incomplete.
	 */
	public String getResult() {
		return this.buffer.toString();
	}
}
