/*
 * Watches the manager's forwarder on its own thread and stops remote debug once the forwarder
 * dies. It first polls up to ten times, 100 ms apart, for the forwarder to appear alive. It then
 * polls once a second while it stays alive, and finally calls stopDebug and logs the exit.
 */
package com.torlelin.device.remotedebug;

import com.torlelin.device.Device;
import com.torlelin.utils.ThreadUtils;

import forwarder.BaseForwarder;

class ForwarderMonitor extends Thread {
	final RemoteDebugManager manager;
	final Device device;

	ForwarderMonitor(RemoteDebugManager manager, String threadname,Device device) {
		super(threadname);
		this.manager = manager;
		this.device = device;
	}


	@Override
	public void run() {
		for (int i = 0; i < 10; i++) {
			if ((this.manager.forwarder != null) && (((BaseForwarder) this.manager.forwarder).isAlive())) {
				break;
			}
			ThreadUtils.sleep(100L);
		}
		while ((this.manager.forwarder != null) && (((BaseForwarder) this.manager.forwarder).isAlive())) {
			ThreadUtils.sleep(1000L);
		}
		this.manager.stopDebug();
		RemoteDebugManager._log.warn("IOSForwarderMonitor: " + device.getDeviceInfo().getSerialNumber()
				+ " exit");
	}
}
