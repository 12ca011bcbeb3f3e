/*
 * Wraps owner.tryConnectFrontApp in a Runnable so the connection attempt can be handed to a thread
 * or executor.
 */
package com.torlelin.image.agent.appiphone;

class ScreenStreamTask implements Runnable {

    final IosInjector owner;

    ScreenStreamTask(IosInjector owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.tryConnectFrontApp();
    }
}
