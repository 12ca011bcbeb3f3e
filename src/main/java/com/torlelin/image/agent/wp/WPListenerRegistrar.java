/*
 * Runnable that hands its listener to CloudServerManager.notifyExistingServers on whichever thread
 * runs it; run reads only the listener field.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.agent.cloudserver.CloudServerListener;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

class WPListenerRegistrar implements Runnable {
	final WPDeviceManager deviceManager;
	final CloudServerListener listener;
	
	WPListenerRegistrar(WPDeviceManager deviceManager, CloudServerListener listener) {
		this.deviceManager = deviceManager;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		CloudServerManager.getInstance().notifyExistingServers(this.listener);
	}
}
