/*
 * Background task that opens a connection on the device's tertiary channel and reads single bytes.
 * It stops when the device stops, the stream ends or the toggle byte arrives, and the toggle byte
 * restarts capture in the opposite orientation. bytesRead counts bytes for the error messages, and
 * the connection is closed on every exit path.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.CommonFuncs;

import java.io.IOException;

class OrientationReader implements Runnable {
	final OrientationMonitorRequest monitor;
	final String name;

	OrientationReader(OrientationMonitorRequest monitor, String name) {
		this.monitor = monitor;
		this.name = name;
	}

	@Override
	public void run() {
		// Starts as null so the finally block has a variable to pass even when opening the
		// connection throws.
		ConfigServerConnection connection = null;
		int bytesRead = 0;
		try {
			connection = new ConfigServerConnection(monitor.device.tertiaryChannel, null);
			// reads until the server sends '!' as the orientation-toggle signal
			for (int i = 0; monitor.device.isRunning() && 0 <= (i = connection.in.read()); ) {
				++bytesRead;
				if (i == '!') {
					MinicapClient.LOG.debug(this.name + " has received an orientation-toggle notification");
					monitor.device.restartWithOrientation(monitor.device.getDevice().opposite());
					// Only one toggle is handled per reader, because the loop ends after the
					// restart is requested.
					break;
				}
			}
		} catch (IOException e) {
			MinicapClient.LOG.error(e, "Failed to receive a byte from minicap_orientation server (port=",
					monitor.device.tertiaryChannel, ") after ", bytesRead, " read bytes");
		} catch (Throwable e) {
			MinicapClient.LOG.error(e, "An unknown exception after reading ", bytesRead, " bytes from " +
					"minicap_orientation server (port=", monitor.device.tertiaryChannel, ")");
		} finally {
			CommonFuncs.closeQuietly(connection, MinicapClient.LOG);
		}
	}
}
