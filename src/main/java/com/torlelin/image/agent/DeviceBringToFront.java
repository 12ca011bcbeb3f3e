/*
 * Runnable that calls toFront on the given device's proxy settings when run.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;

class DeviceBringToFront implements Runnable {
	final Device device;
	final Controller controller;

	DeviceBringToFront(Controller txer, Device dvc) {
		this.controller = txer;
		this.device = dvc;
	}

	public void run() {

		device.getProxySettings().toFront();
	}
}
