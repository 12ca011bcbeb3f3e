/*
 * Replays the cloud servers that already exist to a listener. The DeviceBridgeManager constructor
 * runs it on its own thread right after it registers that listener for future events, so servers
 * that were present before registration are reported too.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloudserver.CloudServerManager;

class CloudServerRegistrar implements Runnable {
    final com.torlelin.image.agent.cloudserver.CloudServerListener listener;
    final DeviceBridgeManager manager;

    CloudServerRegistrar(final DeviceBridgeManager manager, final com.torlelin.image.agent.cloudserver.CloudServerListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    public void run() {
        CloudServerManager.getInstance().notifyExistingServers(listener);
    }
}
