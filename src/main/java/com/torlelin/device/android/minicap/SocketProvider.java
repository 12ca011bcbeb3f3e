/*
 * Base for the two ways MinicapConnection obtains its socket; each provider keeps the connection
 * that created it.
 */
package com.torlelin.device.android.minicap;

import java.net.Socket;

abstract class SocketProvider {
    final MinicapConnection connection;
    SocketProvider(final MinicapConnection connection) {
        this.connection = connection;
    }

    public abstract Socket openSocket();

    public abstract boolean initialized();

    public abstract void release();
}
