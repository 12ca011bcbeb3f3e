/*
 * Gets the minicap socket through a PortForwarder. The constructor forwards the device port, lets
 * the forwarder choose the local side (passing -1), and opens the single socket this provider
 * hands out. Any failure there is logged and leaves the socket null, which is what initialized()
 * reports.
 */
package com.torlelin.device.android.minicap;

import static com.torlelin.device.android.minicap.DeviceIds.LOG;

import com.torlelin.device.android.PortForwarder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Provides the minicap socket through a {@link PortForwarder}: the forwarding is set up on construction
 * and removed on {@link #release()}.
 */
class ServiceSocketProvider extends SocketProvider {
    private final PortForwarder service;
    private final String serviceName;
    private InetSocketAddress addr;
    private Socket socket;
    final MinicapConnection owner;
    protected ServiceSocketProvider(final MinicapConnection owner, final PortForwarder service, final String serviceName, final int devicePort) {
        super(owner);
        this.owner = owner;
        this.service = service;
        this.serviceName = serviceName;
        try {
            // The address is kept so that toString and the release log can show the forwarded
            // endpoint.
            addr = service.forward(-1, devicePort, serviceName);
            socket = service.openSocket(addr, 0);
        }
        catch (final RuntimeException e) {
            LOG.errorLazy(() -> "Could not initiate port-forwarding for minicap service " 
                    + serviceName + " on device #" + owner.device.deviceId);
            socket = null;
        }
    }

    @Override
    public Socket openSocket() {
        // Returns the same socket on every call, or null if the constructor failed; nothing is
        // opened here.
        return socket;
    }

    @Override
    public boolean initialized() {
        return null != openSocket();
    }

    @Override
    public void release() {
        try {
            // Forwarding is removed by service name; failures are only logged, so release never
            // throws.
            service.removeForward(serviceName);
        }
        catch (final Exception e) {
            LOG.warnLazy(() -> "Failed to stop forwarding " 
                    +addr + " -> " + serviceName + " on device "
                    + owner.device.deviceId);
        }
    }

    @Override
    public String toString() {
        return addr == null ? "null" : addr.toString();
    }
}
