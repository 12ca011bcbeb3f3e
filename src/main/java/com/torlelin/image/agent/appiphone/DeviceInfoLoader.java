/*
 * Asks the owner for the instrumentation version, the application state and the orientation on its
 * own thread, which is started after each connect.
 */
package com.torlelin.image.agent.appiphone;

class DeviceInfoLoader extends Thread {

	final InstrumentationClient client;

	DeviceInfoLoader(InstrumentationClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		// Each request has its own try, so one failure is logged without skipping the rest.
		try {
			client.owner.checkInstrumentationVersion();		// Check version of instrumentation.
		} catch(Exception ex) {
			client._log.warn("Could not get instrumentation version from device", ex);
		}
		try {
			client.owner.requestAppState();		// Request information about state of AUT
		} catch(Exception ex) {
			client._log.warn("Could not get application state from device", ex);
		}
		try {
			client.owner.getOrientation();			// Request device orientation.
		} catch(Exception ex) {
			client._log.warn("Could not get orientation from device", ex);
		}
	}
}
