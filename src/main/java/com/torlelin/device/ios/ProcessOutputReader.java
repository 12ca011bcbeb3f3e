/*
 * Drains the screen-server process's merged output, logging each line as an error with the device
 * serial until the stream ends or the owner is no longer alive. Each read is followed by a 100 ms
 * sleep. An IOException counts as end of stream, and the interrupt from stopProcess ends the
 * thread by throwing.
 */
package com.torlelin.device.ios;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class ProcessOutputReader implements Runnable {

	private final InputStream input;
	BufferedReader reader;
	final TitanScreenReader owner;

	public ProcessOutputReader(TitanScreenReader own,final InputStream is) {
		super();
		owner = own;
		this.input = is;
	}

	@Override
	public void run() {
		reader = new BufferedReader(new InputStreamReader(input));

		String line = readLine();
		while (owner.alive && line != null) {
			TitanScreenReader._log.error(owner.deviceSerial
					+ " images reader error: " + line);
			line = readLine();
		}
	}

	private String readLine() {
		String line = null;
		try {
			line = reader.readLine();
			Thread.sleep(100);
		} catch (IOException e) {
			// no line read
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return line;
	}

}
