/*
 * Holds the base state for talking to usbmuxd: host, port, optional socket factory, and the socket
 * and protocol handler that subclasses create. Clients compare equal by host and port only, so two
 * clients for the same endpoint match even with different sockets.
 */
package com.torlelin.device.ios.usbmux;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

public class MuxClient {

    public static int DEFAULT_PORT;
    static String DEFAULT_HOST;
    public final static String USBMUXD_SOCKET_PATH = "/var/run/usbmuxd";

    protected String host;
    protected int port;
    /**
     * Stays null until a subclass opens a connection; close expects it to have been set.
     */
    protected Socket socket;
    protected MuxProtocolHandler protocol;
    protected SocketFactory socketFactory;

    public MuxClient() {
        this(MuxClient.DEFAULT_HOST, MuxClient.DEFAULT_PORT, null);
    }

    public MuxClient(final String host) {
        this(host, MuxClient.DEFAULT_PORT, null);
    }

    public MuxClient(final String host, final int port, final SocketFactory socketFactory) {
        this.host = host;
        this.port = port;
        this.socketFactory = socketFactory;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MuxClient)) {
            return false;
        }
        final MuxClient other = (MuxClient) obj;
        return this.host.equals(other.getHost()) && this.port == other.getPort();
    }

    @Override
    public int hashCode() {
        // Example: host "a" (hash 97) and port 27015 give 31*97+27015 = 30022; a null host counts
        // as 0.
        return 31 * ((this.host != null) ? this.host.hashCode() : 0) + this.port;
    }

    /**
     * Errors from closing are swallowed; subclasses override this to also reset their own state.
     */
    public void close() {
        try {
            this.socket.close();
        } catch (IOException ex) {
        }
    }

    static {
        MuxClient.DEFAULT_PORT = 27015;
        MuxClient.DEFAULT_HOST = "127.0.0.1";
    }
}
