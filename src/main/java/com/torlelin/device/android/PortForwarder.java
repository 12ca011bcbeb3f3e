/*
 * Contract for creating, naming, looking up and removing local-to-device port forwards, and for
 * opening sockets over them.
 */
package com.torlelin.device.android;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.Socket;

public interface PortForwarder extends Closeable {
	InetSocketAddress forward(int local, int remote, String purpose);
	Socket openSocket(InetSocketAddress address, int timeout);
	/**
	 * Redeclared without IOException, so callers of close() do not have to handle a checked
	 * exception.
	 */
	@Override
	void close();
	void setDevice(AndroidDevice ddmsDevice);

    void removeForward(String key);
    PortForward getForward(String key);
    void putForward(String key, PortForward forward);
}
