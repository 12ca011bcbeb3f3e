/*
 * Owns one SocketProvider per device connection and caches one socket from it. The provider is
 * created lazily on first use. It forwards through adb when no PortForwarder is given and through
 * the PortForwarder otherwise. release takes the provider out of the Lazy, so the next use builds,
 * and forwards, afresh.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.PortForwarder;
import com.torlelin.utils.Lazy;

import java.net.Socket;

class MinicapConnection {

    private final Lazy<SocketProvider> connection;
    private Socket socket;
    final DeviceIds device;

    public MinicapConnection(final DeviceIds device, final PortForwarder service, final String serviceName, final int port) {
        this.device = device;
        socket = null;
        // Creating the provider is what performs the port forwarding, so that work happens on the
        // first isInitialized or getSocket call.
        connection = Lazy.of(() -> (service == null) ? new ForwardedSocketProvider(this, serviceName)
                          : new ServiceSocketProvider(this, service, serviceName, port));
    }

    public boolean isInitialized() {
        return connection.get().initialized();
    }

    /**
     * Synchronized with release so that concurrent callers share one socket rather than opening
     * two.
     */
    public synchronized Socket getSocket() {
        if (null == socket) {
            // The socket is opened once and kept until release() clears it.
            socket = connection.get().openSocket();
        }
        // This may be null if opening failed; the field stays null, so the next call tries again.
        return socket;
    }

    public synchronized void release() {
        final SocketProvider sp = connection.takeValue();
        socket = null;
        if (null != sp) {
            sp.release();
        }
    }

    @Override
    public String toString() {
        // Uses peekValue so that logging a connection never creates a provider or starts
        // forwarding.
        final SocketProvider sp = connection.peekValue();
        return sp == null ? "null" : sp.toString();
    }
}
