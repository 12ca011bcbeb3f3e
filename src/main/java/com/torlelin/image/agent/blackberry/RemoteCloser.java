package com.torlelin.image.agent.blackberry;

/**
 * Closes the USB channel of a device on its own thread, so closing does not block the caller.
 */
class RemoteCloser extends Thread {
	final BlackBerryRemoteDevice device;

	RemoteCloser(BlackBerryRemoteDevice device) {
		super("BlackBerry channel closer");
		this.device = device;
	}

	@Override
	public void run() {
		device.remoteComm.close();
	}
}
