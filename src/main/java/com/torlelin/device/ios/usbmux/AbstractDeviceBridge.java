/*
 * Opens a usbmuxd connection and asks it to tunnel to one port on one iOS device. open records the
 * requested serial, bridge port and numeric target, then connect opens the socket, sends a Connect
 * request built from the subclass's resolvePort value and waits for the Result. Only a successful
 * reply copies the requested values into deviceSerial and deviceId and sets connected, while any
 * failure in that exchange closes the socket before the exception leaves. Host, port, socket
 * factory and the protocol handler come from MuxClient.
 */
package com.torlelin.device.ios.usbmux;

import com.torlelin.utils.OperatingSystemUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public abstract class AbstractDeviceBridge extends MuxClient {

    protected static Logger _log;
    /**
     * True once connect has received a successful Result; close resets it together with ready.
     */
    public Boolean connected;
    public Boolean ready;
    /**
     * Describe the current connection and stay null and -1 until connect succeeds, while
     * requestedSerial and requestedDeviceId are filled by open before the handshake.
     */
    String deviceSerial;
    long deviceId;
    private BridgePort bridgePort;
    protected String requestedSerial;
    long requestedDeviceId;

    static {
        AbstractDeviceBridge._log = Logger.getLogger(AbstractDeviceBridge.class);
    }

    public AbstractDeviceBridge(final String host, final int port, final SocketFactory socketFactory) {
        super(host, port, socketFactory);
        this.connected = false;
        this.ready = false;
        this.deviceSerial = null;
        this.deviceId = -1L;
        this.bridgePort = null;
        this.requestedSerial = null;
        this.requestedDeviceId = -1L;
    }

    public AbstractDeviceBridge() {
        this.connected = false;
        this.ready = false;
        this.deviceSerial = null;
        this.deviceId = -1L;
        this.bridgePort = null;
        this.requestedSerial = null;
        this.requestedDeviceId = -1L;
    }

    /**
     * The bridge port must be given here because openSocket dereferences it on macOS; deviceID is
     * later sent, byte-swapped, as the PortNumber field of the Connect request.
     */
    protected void open(final String serial, final BridgePort port, final int deviceID) {
        this.requestedSerial = serial;
        this.bridgePort = port;
        this.requestedDeviceId = (long) deviceID;
        this.connect();
    }

    public String getDeviceSerial() {
        return this.deviceSerial;
    }

    public long getDeviceId() {
        return this.deviceId;
    }

    public String getRequestedSerial() {
        return this.requestedSerial;
    }

    private void connect() {
        this.openSocket();
        boolean connected = false;
        final int port = this.resolvePort();
        try {
            // resolvePort's value is passed as the DeviceID argument and requestedDeviceId as the
            // value sendConnect byte-swaps into PortNumber; a non-zero Result number makes the
            // read throw, and no reply within 5000 ms ends in a socket timeout.
            this.protocol.sendConnect(port, this.requestedDeviceId);
            this.protocol.readMessageWithTimeout(5000);
            connected = true;
        } finally {
            // The flag is still false whenever sendConnect or the read threw, so the socket is
            // closed and the exception keeps propagating.
            if (!connected) {
                this.close();
            }
        }
        this.connected = true;
        this.deviceSerial = this.requestedSerial;
        this.deviceId = this.requestedDeviceId;
    }

    protected abstract int resolvePort();

    @SneakyThrows
    protected void openSocket() {
        try {
            // A plain socket that bypasses any JVM proxy; the macOS and factory branches replace
            // it, and only the last branch connects it.
            this.socket = new Socket(Proxy.NO_PROXY);
            if (OperatingSystemUtil.isOsx()
                    && (this.host.equalsIgnoreCase("localhost") || this.host.equals("127.0.0.1"))) {
                // On macOS the local usbmuxd is reached through its unix domain socket
                final File socketFile = new File("/var/run/usbmuxd");
                // Dereferences bridgePort, so open must have been given a non-null port; its name
                // goes to the unix socket wrapper.
                this.socket = new NamedUnixSocket(AFUNIXSocket.newInstance(), this.bridgePort.name());
                this.socket.connect(new AFUNIXSocketAddress(socketFile), 30000);
            } else if (this.socketFactory != null) {
                // Factory sockets always target MuxClient.DEFAULT_PORT; only the plain TCP branch
                // below uses this.port.
                this.socket = this.socketFactory.createSocket(this.host, MuxClient.DEFAULT_PORT);
            } else {
                this.socket.connect(new InetSocketAddress(this.host, this.port), 30000);
            }
        } catch (IOException e) {
            // Any connect failure is rewrapped with a service hint, and @SneakyThrows lets this
            // checked exception leave without a throws clause.
            throw new IOException(
                    "Failed to connect a socket to Apple Mobile Device Service (AMDS). \nPlease verify iTunes is properly installed on your machine, and AMDS is running, \nor try to stop and restart the service.",
                    e);
        }
        // A fresh handler per socket, so its message tag restarts at 1 on every reconnect.
        this.protocol = new MuxProtocolHandler(this.socket);
    }

    @Override
    public void close() {
        // Flags are cleared only when the socket closes without error; an IOException is logged
        // and leaves them as they were.
        try {
            this.socket.close();
            this.connected = false;
            this.ready = false;
        } catch (IOException e) {
            AbstractDeviceBridge._log.warn("Exception during bridge close", e);
        }
    }

    /**
     * Returns the same value as getDeviceId.
     */
    public long getDeviceNumber() {
        return this.deviceId;
    }

    public Socket getSocket() {
        return this.socket;
    }

    public BridgePort getBridgePort() {
        return this.bridgePort;
    }

    public void setBridgePort(final BridgePort bridgePort) {
        this.bridgePort = bridgePort;
    }

    public boolean isConnected() {
        return this.connected;
    }

}
