/*
 * Runnable that asks the cloud server manager to replay the servers it already knows to the given
 * listener; the discovery constructor runs it on its own thread and does not wait for it.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.image.agent.cloudserver.CloudServerListener;
import com.torlelin.image.agent.cloudserver.CloudServerManager;

class DiscoveryStarter implements Runnable {
	final CloudServerListener listener;
	final IosDeviceDiscovery manager;

	DiscoveryStarter(IosDeviceDiscovery manager, CloudServerListener sl) {
		this.manager = manager;
		this.listener = sl;
	}

	@Override
	public void run() {
		CloudServerManager.getInstance().notifyExistingServers(listener);
	}
}
