/*
 * Runs on a schedule to retire minicap clients that report canBeReplaced. A stale client is
 * stopped with finishStop as its completion step and dropped from liveClients. A client that can
 * be disposed is moved to ALMOST_STOPPED and dropped too, and all others are left for the next
 * run.
 */
package com.torlelin.device.android.minicap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableObject;

class WatchdogTask implements Runnable {
	final MinicapRegistry registry;

	WatchdogTask(final MinicapRegistry registry) {
		this.registry = registry;
	}

	@SuppressWarnings("SyntheticAccessorCall")
	@Override
	public void run() {
		Object[] phantomClients = null;
		// noinspection OverlyBroadCatchBlock
		try {
			phantomClients = registry.liveClients.stream().filter(MinicapClient::canBeReplaced).
					toArray();
		} catch (Throwable e) {
			MinicapRegistry.LOG.errorLazy(() -> "Could not detect inactive instances of class " +
					MinicapClient.class.getSimpleName(), e);
		}
		// If the scan threw, phantomClients is still null and isEmpty treats it as empty, so this
		// run ends here.
		if (ArrayUtils.isEmpty(phantomClients)) {
			return;
		}
		{
			for (Object instance : phantomClients) {
				//noinspection OverlyBroadCatchBlock
				try {
					MinicapClient client = (MinicapClient) instance;
					if (client.isStale()) {
						MinicapRegistry.LOG.debugLazy(() ->
								"Phantom minicap client: " + client
						);
						// One holder is passed both to stopClient and to finishStop, so both work
						// with the same Future slot.
						MutableObject<java.util.concurrent.Future<?>> ref =
								new MutableObject<>(null);
						client.stopClient(() ->
								client.finishStop(ref), ref);
						registry.liveClients.remove(instance);
					} else if (client.canDispose()) {
						MinicapRegistry.LOG.debugLazy(() ->
								"Inactive minicap client: " + client
						);
						client.transitionState(DeviceState.ALMOST_STOPPED);
						registry.liveClients.remove(instance);
					}
				} catch (Throwable e) {
					MinicapRegistry.LOG.errorLazy(() ->
							"Exception occurred while stopping an inactive instances of " +
									"class " +
									MinicapClient.class.getSimpleName(), e);
				}
			}
		}
	}
}
