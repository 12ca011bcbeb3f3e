/*
 * Thread that builds the local adb bridge through the singleton, so getInstanceWithTimeout can
 * wait for it with a bounded join.
 */
package com.torlelin.device;

final class LocalAdbInitThread extends Thread {
    LocalAdbInitThread(final String name) {
        super(name);
    }

    public void run() {
        DeviceBridgeManager.instance.getLocalBridge();
    }
}
