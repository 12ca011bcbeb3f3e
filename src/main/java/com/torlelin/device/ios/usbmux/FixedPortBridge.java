/*
 * Bridge whose resolvePort returns the port fixed at construction; both constructors connect at
 * once, so a failed handshake throws out of the constructor.
 */
package com.torlelin.device.ios.usbmux;

import javax.net.SocketFactory;

public class FixedPortBridge extends AbstractDeviceBridge {

    private int fixedPort;

    public FixedPortBridge(final String serial, final BridgePort mapping, final String host, final int port,
                           final SocketFactory socketFactory, final int fixedPort) {
        super(host, port, socketFactory);
        this.fixedPort = fixedPort;
        // mapping.getPort() becomes the requested device id, which sendConnect sends byte-swapped
        // as PortNumber.
        this.open(serial, mapping, mapping.getPort());
    }

    public FixedPortBridge(final String serial, final BridgePort mapping, final int platformPort, final int fixedPort) {
        this.fixedPort = fixedPort;
        this.open(serial, mapping, platformPort);
    }

    @Override
    protected int resolvePort() {
        return this.fixedPort;
    }

    public int getFixedPort() {
        return this.fixedPort;
    }
}
