/*
 * Named thread whose run closes one device and swallows any exception, so a failing close just
 * ends the thread quietly.
 */
package com.torlelin.device;

class DeviceCloser extends Thread {

	final DeviceManager owner;
	final Device device;

	DeviceCloser(DeviceManager owner, String name, Device device) {
		super(name);
		this.owner = owner;
		this.device = device;
	}

	@Override
	public void run() {
		try {
			device.close();
		} catch (Exception ignore) {
			/* don't care */
		}
	}
}
