/*
 * Runs the background loop for MuxDeviceListener: sends Listen once per connection, then reads and
 * dispatches messages until the owner or its socket is closed. On an error it reports
 * listenerStopped, backs off and reopens the owner's connection.
 */
package com.torlelin.device.ios.usbmux;

import com.torlelin.utils.ThreadUtils;

import java.io.IOException;
import java.util.Map;

class MuxListenerThread extends Thread {

    final MuxDeviceListener owner;

    MuxListenerThread(final MuxDeviceListener owner, final String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        int failCount = 0;
        try {
            while (!this.owner.closed && !this.owner.socket.isClosed()) {
                try {
                    if (!this.owner.listening) {
                        this.owner.protocol.sendListen();
                        this.owner.listening = true;
                    }
                    final Map<String, Object> message = this.owner.protocol.readMessage();
                    this.owner.dispatchMessage(message);
                    failCount = 0;
                } catch (Exception e) {
                    if (this.owner.closed) {
                        return;
                    }
                    this.owner.eventListener.listenerStopped(this.owner);
                    // failCount is checked before it increments, so the 1st, 11th, 21st and later
                    // such failures are logged.
                    if (failCount % 10 == 0) {
                        MuxDeviceListener._log.debug(
                                "Failed to connect to the iOS bridge: " + this.owner.host + ":" + this.owner.port, e);
                    }
                    ++failCount;
                    // Backoff grows by one second per consecutive failure and caps at 5 s: 1, 2,
                    // 3, 4, 5, 5 s.
                    ThreadUtils.sleep(Math.min(1000 * failCount, 5000));
                    try {
                        this.owner.openConnection();
                        // Clearing the flag makes the next pass send Listen on the new socket. If
                        // openConnection throws, it has already closed the old socket, so the loop
                        // condition ends the thread.
                        this.owner.listening = false;
                    } catch (IOException ex) {
                    }
                }
            }
        } finally {
            this.owner.listening = false;
        }
    }
}
